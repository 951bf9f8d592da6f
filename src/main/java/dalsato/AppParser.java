/*
 * Turns a peptide table in CSV form into ARFF rows of numeric features. convertToArff first loads
 * per-residue coefficients from Rc.txt, keeping both a lookup table and the file's order, then
 * copies arff_title.txt verbatim as the output header. It skips CSV lines until one starting with
 * prot_hit_num, uses that line to find the mass, sequence and retention-time columns, and turns
 * each following line into one row until a blank line. The CSV and ARFF paths must be set through
 * the setters before converting.
 */
package dalsato;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.StringTokenizer;

public class AppParser {
    protected String m_CsvFile = "";
    protected String m_ArffFile = "";
    
    public void setCsvFile(String filename) {
        m_CsvFile = filename;
    }
    public void setArffFile(String filename) {
        m_ArffFile = filename;
    }
    
    public String getArffFile() {
        return m_ArffFile;
    }
    
    /**
     * Rc.txt and arff_title.txt are opened relative to the working directory, and the ARFF file is
     * overwritten, not appended to.
     */
    public void convertToArff() throws IOException{
	RandomAccessFile csvfile = new RandomAccessFile(m_CsvFile, "r");
        RandomAccessFile coeeffile = new RandomAccessFile("Rc.txt", "r");
        RandomAccessFile arfffile = new RandomAccessFile("arff_title.txt", "r");
        BufferedWriter output = new BufferedWriter(new FileWriter(m_ArffFile));
        try {
        
        Hashtable<String, Double> coeef_hash = new Hashtable<String, Double>(20);
        // The list keeps the residues in Rc.txt order, which fixes the order of both blocks of
        // per-residue columns in every row; the table only serves lookups.
        ArrayList<String> aaList = new ArrayList<String>(20);
        //read amino acid retention coeffecient number
        while (coeeffile.getFilePointer() < coeeffile.length()) {
	    String oneline = coeeffile.readLine().trim();
            StringTokenizer tokenizer = new StringTokenizer(oneline, "\n\r\t ");
            // Every line of Rc.txt must hold a residue and a number separated by whitespace; a
            // blank or one-token line makes nextToken throw.
            String aa = tokenizer.nextToken();
	    Double coeef = Double.parseDouble(tokenizer.nextToken());
            coeef_hash.put(aa, coeef);
	    aaList.add(aa);
	}
   
        
        //generate arff file tilte
	while (arfffile.getFilePointer() < arfffile.length()) {
	    String oneline = arfffile.readLine();
            output.write(oneline);
            output.newLine();
	}
        
        
        int mass_loc = 0;
        int seq_loc = 0;
        int rt_loc = 0;
        
        boolean startProcess = false;
        while (csvfile.getFilePointer() < csvfile.length()) {
	    String oneline = csvfile.readLine().trim();
	    //a blank line ends the peptide data
	    if (startProcess && oneline.length() == 0)
		break;
            
            if (startProcess) { //process peptide info
                Hashtable<String, Integer> occurrence_hash = new Hashtable<String, Integer>(20);
                Hashtable<String, Integer> Noccr_hash = new Hashtable<String, Integer>(20); //occurence in the N-side
                
                //initialize occurance_hash
                for (int i = 0; i< aaList.size(); i++) { 
                    String currAA = aaList.get(i);
                    occurrence_hash.put(currAA, 0);
                    Noccr_hash.put(currAA, 0);
                }
                
		//pick the needed columns out of the csv line
                Scanner lineScanner = new Scanner(oneline);
                // Fields are split on every comma with no handling of quotes, so a column index is
                // the number of commas before that field.
                lineScanner.useDelimiter(",");
                
                int counter = 0;
                String pep_calc_mr = "";
                String pep_seq = "";
                String rt_min = "";
                
                while (lineScanner.hasNext()) {
                    String tmp = lineScanner.next();
                    if (counter == mass_loc)
                        pep_calc_mr = tmp;
                    else if (counter == seq_loc)
                        pep_seq = tmp;
                    else if (counter == rt_loc)
                        rt_min = tmp;
                    counter++;
                }
                
                
                //calculate occurance in the peptides
                for (int i = 0; i< pep_seq.length(); i++) {
                    String curAA = pep_seq.substring(i, i+1);
                    // Each letter of the sequence must be a residue loaded from Rc.txt, since the
                    // stored count is read and unboxed before it is incremented.
                    Integer currOccr = occurrence_hash.get(curAA);
                    occurrence_hash.put(curAA, currOccr.intValue()+1);
                }
                //the n-side
                String Nside = pep_seq.substring(0,1);
                // Only the first residue is marked, and with 1 rather than its full count, so the
                // N-side block holds one coefficient and zeros elsewhere; the sequence must be
                // non-empty for substring(0,1).
                Noccr_hash.put(Nside, 1);
                
                for (int i = 0; i< aaList.size(); i++) {
                    String currAA = aaList.get(i);
                    // A residue's value is its coefficient times its count: with a coefficient of
                    // 2.5 and two occurrences the column gets 5.0; absent residues write 0.0.
                    Double value = 0.0;
                    if (occurrence_hash.get(currAA).intValue() > 0)
                        value = coeef_hash.get(currAA)*occurrence_hash.get(currAA).intValue();
                    
                    output.write(value.toString()+",");
                }
                //noccr
                for (int i = 0; i< aaList.size(); i++) {
                    String currAA = aaList.get(i);
                    Double nValue = 0.0;
                    if (Noccr_hash.get(currAA).intValue() > 0)
                        nValue = coeef_hash.get(currAA)*Noccr_hash.get(currAA).intValue();
                    
                    output.write(nValue.toString()+",");
                }
                
                //C - side
                int len = pep_seq.length();
                String Cside = pep_seq.substring(len-1, len);
                // The last residue is encoded in two columns: R puts its coefficient first and 0
                // second, K the reverse, and any other residue gives 0,0.
                if (Cside.equals("R")) {
                    output.write(coeef_hash.get(Cside)+",0,");
                } else if (Cside.equals("K")) {
                    output.write("0,"+coeef_hash.get(Cside)+",");
                } else {
                    output.write("0,0,");
                }
                
                // With n residues in Rc.txt each row holds 2n+5 values: n counts, n N-side values,
                // two C-side values, then length, mass and retention time, the last with no
                // trailing comma.
                output.write(pep_seq.length()+",");
                output.write(pep_calc_mr+",");
                output.write(rt_min);
                
                output.newLine();
                
                //dealloc memory
                occurrence_hash.clear();
                Noccr_hash.clear();
            }
            
	    // The header check runs after the data branch, so the header line itself sets startProcess
	    // without being written as a row.
	    if (oneline.startsWith("prot_hit_num")) {
                startProcess = true;
                Scanner lineScanner = new Scanner(oneline);
                lineScanner.useDelimiter(",");
                int counter = 0;

                while (lineScanner.hasNext()) {
                    String current = lineScanner.next();
                    if (current.equals("pep_calc_mr"))
                        mass_loc = counter;
                    else if (current.equals("pep_seq"))
                        seq_loc = counter;
                    else if (current.equals("RT/min"))
                        rt_loc = counter;
                    counter++;
                }
	    }
        }
        
        } finally {
            csvfile.close();
            coeeffile.close();
            arfffile.close();
            output.close();
        }
    }

}
