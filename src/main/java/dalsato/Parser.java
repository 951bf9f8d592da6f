/*
 * Builds training and test ARFF files from a peptide CSV table and offers two static CSV
 * clean-ups. convertToArff computes the same per-residue feature rows as AppParser, but only for
 * peptides whose score reaches their identity threshold, and sends each kept row to the training
 * or test file by a random draw. filterLowScore copies a CSV while dropping peptide lines below
 * that threshold, and sort keeps one line per peptide sequence, the one with the highest score.
 * All three skip to the line starting with prot_hit_num to find columns by name and stop at the
 * first blank line after it.
 */
package dalsato;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;

public class Parser {
    /**
     * The random draw takes one of this many values and only the top one goes to the test file, so
     * about one row in four is held out for testing.
     */
    public static final int SPLIT_PARTS = 4;
    
    protected String m_CsvFile = "";
    protected String m_TrainArff = "";
    protected String m_TestArff = "";
    
    public void setCsvFile(String filename) {
        m_CsvFile = filename;
    }
    public void setTrainArff(String trainArff) {
        m_TrainArff = trainArff;
    }
    public void setTestArff(String testArff) {
        m_TestArff = testArff;
    }
    
    public String getTrainArff() {
        return m_TrainArff;
    }
    public String getTestArff() {
        return m_TestArff;
    }
    
    /**
     * Needs the CSV, training and test paths set first; Rc.txt and arff_title.txt are read from
     * the working directory and both ARFF files are overwritten.
     */
    public void convertToArff() throws IOException,Exception{
	RandomAccessFile csvfile = new RandomAccessFile(m_CsvFile, "r");
        RandomAccessFile coeeffile = new RandomAccessFile("Rc.txt", "r");
        RandomAccessFile arfffile = new RandomAccessFile("arff_title.txt", "r");
        BufferedWriter output_train = new BufferedWriter(new FileWriter(m_TrainArff));
        BufferedWriter output_test = new BufferedWriter(new FileWriter(m_TestArff));
        try {
        
        Hashtable<String, Double> coeef_hash = new Hashtable<String, Double>(20);
        ArrayList<String> aaList = new ArrayList<String>(20);
        //read amino acid retention coeffecient number
        while (coeeffile.getFilePointer() < coeeffile.length()) {
	    String oneline = coeeffile.readLine().trim();
            StringTokenizer tokenizer = new StringTokenizer(oneline, "\n\r\t ");
            String aa = tokenizer.nextToken();
	    Double coeef = Double.parseDouble(tokenizer.nextToken());
            coeef_hash.put(aa, coeef);
	    aaList.add(aa);
	}
   
        
        //generate arff file tilte
	while (arfffile.getFilePointer() < arfffile.length()) {
	    String oneline = arfffile.readLine();
            output_train.write(oneline);
            // Both outputs get the same header so their rows share one attribute layout.
            output_test.write(oneline);
	    output_test.newLine();
	    output_train.newLine();
	}
        
        
        int mass_loc = 0;
        int seq_loc = 0;
        int rt_loc = 0;
	
	// Like the other positions these stay 0 until the header names pep_ident and pep_score.
	int ident_loc = 0;
	int score_loc = 0;
        
        boolean startProcess = false;
	// Unseeded, so the train/test split differs from run to run.
	Random generator = new Random();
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
                lineScanner.useDelimiter(",");
                
                int counter = 0;
                String pep_calc_mr = "";
                String pep_seq = "";
                String rt_min = "";
                
		String pep_ident = "";
		String pep_score = "";
		
                // Positions are tested in a fixed else-if order, so if two columns share a
                // position only the first name in the chain gets the field.
                while (lineScanner.hasNext()) {
                    String tmp = lineScanner.next();
                    if (counter == mass_loc)
                        pep_calc_mr = tmp;
                    else if (counter == seq_loc)
                        pep_seq = tmp;
                    else if (counter == rt_loc)
                        rt_min = tmp;
		    else if (counter == ident_loc)
			pep_ident = tmp;
                    else if (counter == score_loc)
			pep_score = tmp;
		    
                    counter++;
                }
		
		// Both fields must parse as numbers or parseDouble throws NumberFormatException and stops
		// the conversion; a peptide scoring 35 against a threshold of 40 is then skipped, one
		// scoring exactly 40 is kept.
		Double pepScore = Double.parseDouble(pep_score);
		Double identScore = Double.parseDouble(pep_ident);
		
		//skip peptides scoring below the identity threshold
		if (pepScore < identScore)
		    continue;
		
                //calculate occurance in the peptides
                for (int i = 0; i< pep_seq.length(); i++) {
                    String curAA = pep_seq.substring(i, i+1);
                    Integer currOccr = occurrence_hash.get(curAA);
                    occurrence_hash.put(curAA, currOccr.intValue()+1);
                }
                //the n-side
                String Nside = pep_seq.substring(0,1);
                Noccr_hash.put(Nside, 1);
		
		// The draw is made once per kept peptide, before any field is written, so a whole row goes
		// to one file: 0, 1 or 2 send it to training and 3 to testing.
		int num = generator.nextInt(SPLIT_PARTS);
		
                for (int i = 0; i< aaList.size(); i++) {
                    String currAA = aaList.get(i);
                    Double value = 0.0;
                    if (occurrence_hash.get(currAA).intValue() > 0)
                        value = coeef_hash.get(currAA)*occurrence_hash.get(currAA).intValue();
                    
		    // The same num test is repeated for every field below, so each write must use the same
		    // condition or a row would be split across the two files.
		    if(num < SPLIT_PARTS-1)
			output_train.write(value.toString()+",");
		    else
			output_test.write(value.toString()+",");
                }
                //noccr
                for (int i = 0; i< aaList.size(); i++) {
                    String currAA = aaList.get(i);
                    Double nValue = 0.0;
                    if (Noccr_hash.get(currAA).intValue() > 0)
                        nValue = coeef_hash.get(currAA)*Noccr_hash.get(currAA).intValue();
		    
		    if(num < SPLIT_PARTS-1)
			output_train.write(nValue.toString()+",");
		    else
			output_test.write(nValue.toString()+",");
                }
                
                //C - side
                int len = pep_seq.length();
                // C-side encoding matches AppParser: R gives its coefficient then 0, K gives 0
                // then its coefficient, anything else 0,0.
                String Cside = pep_seq.substring(len-1, len);
                if (Cside.equals("R")) {
		    if(num < SPLIT_PARTS-1)
			output_train.write(coeef_hash.get(Cside)+",0,");
		    else
			output_test.write(coeef_hash.get(Cside)+",0,");
                } else if (Cside.equals("K")) {
		    if(num < SPLIT_PARTS-1)
			output_train.write("0,"+coeef_hash.get(Cside)+",");
		    else
			output_test.write("0,"+coeef_hash.get(Cside)+",");
                } else {
		    if(num < SPLIT_PARTS-1)
			output_train.write("0,0,");
		    else
			output_test.write("0,0,");
                }
                
		// Length, mass and retention time close the row, and the newline goes only to the file
		// that received its other fields.
		if(num < SPLIT_PARTS-1) {
		    output_train.write(pep_seq.length()+",");
		    output_train.write(pep_calc_mr+",");
		    output_train.write(rt_min);
        
		    output_train.newLine();
		}
		else {
		    output_test.write(pep_seq.length()+",");
		    output_test.write(pep_calc_mr+",");
		    output_test.write(rt_min);
        
		    output_test.newLine();
		}
                
                //dealloc memory
                occurrence_hash.clear();
                Noccr_hash.clear();
            }
            
	    // Besides the three feature columns, the header also supplies the score and
	    // identity-threshold positions used by the filter above.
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
		    else if (current.equals("pep_score"))
			score_loc = counter;
		    else if (current.equals("pep_ident"))
			ident_loc = counter;
                    counter++;
                }
	    }
        }
        
        } finally {
            csvfile.close();
            coeeffile.close();
            arfffile.close();
            output_train.close();
            output_test.close();
        }
    }
    
    
    
    /**
     * Copies every line up to and including the prot_hit_num header unchanged apart from trimming,
     * then keeps only peptide lines whose pep_score is at least pep_ident. Reading stops at the
     * first blank line after the header, so anything past it is not copied.
     */
    public static void filterLowScore(String inputfile, String outputfile) throws IOException{
	
	RandomAccessFile csvfile = new RandomAccessFile(inputfile, "r");
        BufferedWriter output = new BufferedWriter(new FileWriter(outputfile));
	try {
        
        
        String oneline = "";
        int ident_loc = 0;
        int score_loc = 0;
	
	
        
        boolean startProcess = false;
        
	
	String tmp = "";
    
        while (csvfile.getFilePointer() < csvfile.length()) {
	    oneline = csvfile.readLine().trim();
	    //a blank line ends the peptide data
	    if (startProcess && oneline.length() == 0)
		break;
	    
            if (startProcess) {
            
        
		
                //pick the score columns out of the csv line
                Scanner lineScanner = new Scanner(oneline);
                lineScanner.useDelimiter(",");
                
                int counter = 0;
		String pep_ident = "";
		String pep_score = "";
		
	        while (lineScanner.hasNext()) {
		    tmp = lineScanner.next();
		    if (counter == ident_loc)
			pep_ident = tmp;
		    else if (counter == score_loc)
			pep_score = tmp;
		    
		    counter++;
		}
	    
	        Double pepScore = Double.parseDouble(pep_score);
		Double identScore = Double.parseDouble(pep_ident);
		
		// Equal scores pass: a line scoring 40 against a threshold of 40 is written, one scoring
		// 39.5 is dropped.
		if (pepScore >= identScore ) {
		    output.write(oneline);
		    output.newLine();
		}
            }
	    else {
		// Lines before the header, and the header itself, are copied, since the header check below
		// runs after this write.
		output.write(oneline);
		output.newLine();
	    }
	    
	    if (oneline.startsWith("prot_hit_num")) {
                startProcess = true;
                Scanner lineScanner = new Scanner(oneline);
                lineScanner.useDelimiter(",");
                int counter = 0;

                while (lineScanner.hasNext()) {
                    String current = lineScanner.next();
                    if (current.equals("pep_score"))
			score_loc = counter;
		    else if (current.equals("pep_ident"))
			ident_loc = counter;
                    counter++;
                }
	    }
	    
	}
        
	} finally {
	    csvfile.close();
	    output.close();
	}
    }
                
    
    /**
     * Keeps one line per peptide sequence, the highest-scoring one, after copying the preamble and
     * header unchanged apart from trimming. Data lines are only gathered while reading and are
     * written out after the loop ends at the first blank line or end of file.
     */
    public static void sort(String inputfile, String outputfile) throws IOException{
	
	RandomAccessFile csvfile = new RandomAccessFile(inputfile, "r");
        BufferedWriter output = new BufferedWriter(new FileWriter(outputfile));
	try {
        // Maps each sequence to the scoreInfo given the best line seen for it so far and that
        // line's score.
        Hashtable<String, scoreInfo> seqhash = new Hashtable<String, scoreInfo>();
        
        String oneline = "";
        
        int seq_loc = 0;
        int score_loc = 0;
        
        boolean startProcess = false;
        
	
	String tmp = "";
    
        while (csvfile.getFilePointer() < csvfile.length()) {
	    oneline = csvfile.readLine().trim();
	    //a blank line ends the peptide data
	    if (startProcess && oneline.length() == 0)
		break;
	    
            if (startProcess) {
            
        
		
                //pick the sequence and score columns out of the csv line
                Scanner lineScanner = new Scanner(oneline);
                lineScanner.useDelimiter(",");
                
                int counter = 0;
		String pep_seq = "";
		String pep_score = "";
		
	        while (lineScanner.hasNext()) {
		    tmp = lineScanner.next();
		    if (counter == seq_loc)
			pep_seq = tmp;
		    else if (counter == score_loc)
			pep_score = tmp;
		    
		    counter++;
		}
	    
	        // Every data line must have a numeric pep_score field or parseDouble throws.
	        Double currScore = Double.parseDouble(pep_score);
		//check hash for the sequence
		if (seqhash.containsKey(pep_seq)) {
		    //get score of current sequence
		    if(currScore > seqhash.get(pep_seq).getScore()) {
			seqhash.get(pep_seq).setLine(oneline);
			seqhash.get(pep_seq).setScore(currScore);
		    }
		}
		else {
		    scoreInfo tmpInfo = new scoreInfo();
		    tmpInfo.setLine(oneline);
		    tmpInfo.setScore(currScore);
		    seqhash.put(pep_seq, tmpInfo);
		}
		
            }
	    else {
		output.write(oneline);
		output.newLine();
	    }
	    
	    if (oneline.startsWith("prot_hit_num")) {
                startProcess = true;
                Scanner lineScanner = new Scanner(oneline);
                lineScanner.useDelimiter(",");
                int counter = 0;

                while (lineScanner.hasNext()) {
                    String current = lineScanner.next();
                    if (current.equals("pep_seq"))
			seq_loc = counter;
		    else if (current.equals("pep_score"))
			score_loc = counter;
                    counter++;
                }
	    }
	    
	}
        
	// Kept lines are written in the order the Hashtable enumerates its keys, which does not follow
	// input order or score.
	Enumeration<String> e = seqhash.keys();
	while(e.hasMoreElements()) {
	    output.write(seqhash.get(e.nextElement()).getLine());
	    output.newLine();
	}
	
	} finally {
	    csvfile.close();
	    output.close();
	}
    }
                
}
