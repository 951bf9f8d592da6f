package dalsato;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

/**
 *  Class that calculates the q-value based on the svr prediction of target list & svr prediction of decoy list
 * 
 */
public class qvalue {
	
	protected String m_Csv10Percent = "";
	protected ArrayList<SvrPredict> m_TargetSvrPred;
	protected ArrayList<SvrPredict> m_DecoySvrPred;

	protected Double m_QThresh;
	
	/**
	 * Empty, default constructor, does nothing.
	 */
	public qvalue() {
	}
	
	/**
	 * 
	 * @param filename the path to csv file
	 */
	public void setCsv10Percent(String filename){
		m_Csv10Percent = filename;
	}
	
	/**
	 * 
	 * @param targetSvrList the list of svr predictions and error of targeted protein search.
	 */
	public void setTargetSvrPred(ArrayList<SvrPredict> targetSvrList){
		m_TargetSvrPred = targetSvrList;
	}
	
	/**
	 * 
	 * @param decoySvrList the list of svr predictions and error of decoy search.
	 */
	public void setDecoySvrPred(ArrayList<SvrPredict> decoySvrList){
		m_DecoySvrPred = decoySvrList;
	}
	
	/**
	 * 
	 * @param qThresh the qthreshold to achieve
	 */
	public void setQThresh(Double qThresh){
		m_QThresh = qThresh;
	}
	
	/**
	 * This will calculate the q value for each candidate peptide and write the hits
	 * within the threshold to a new csv file
	 * @return the path of the file as string
	 */
	public String CalculateQ() throws IOException{

		// Drops the last four characters, which assumes a ".csv" extension, so "run.csv" becomes
		// "run_dalsato.csv".
		String hit_file = m_Csv10Percent.substring(0, m_Csv10Percent.length()-4) + "_dalsato.csv";
		BufferedWriter output = new BufferedWriter(new FileWriter(hit_file));
		RandomAccessFile csvfile = new RandomAccessFile(m_Csv10Percent, "r");
		try {

		Hashtable<String, String> prot_hash = new Hashtable<>();
		
		// Calculate FDR value for each candidate peptide
		for(int i=0; i<m_TargetSvrPred.size(); i++){
			SvrPredict tmp = m_TargetSvrPred.get(i);
			Double thresh = m_TargetSvrPred.get(i).getError();			
			int numDecoy = 0;
			for (int j = 0; j<m_DecoySvrPred.size(); j++){
				// A decoy counts when its absolute error is no larger than this target's, so the
				// sign of the error is ignored.
				if (Math.abs(m_DecoySvrPred.get(j).getError()) <= Math.abs(thresh)){
					numDecoy++;
				}
			}
			int numTarget = 0;

			for (int k=0; k<m_TargetSvrPred.size(); k++){
				Double tError = m_TargetSvrPred.get(k).getError();
				if (Math.abs(tError) <= Math.abs(thresh)){
					numTarget++;
				}
				// FDR is decoys over targets whose absolute error is within this target's. For
				// example, 2 decoys and 8 targets give 0.25. The value left after the loop uses
				// the full target count.
				Double fdr = 1.0*numDecoy/numTarget;
				tmp.setFdr(fdr);
			}
		}
		
		// Calculate q value from FDR
		for(int i=0; i<m_TargetSvrPred.size(); i++){
			SvrPredict tmp = m_TargetSvrPred.get(i);
			Double thresh = tmp.getError();			
			Double minFDR = tmp.getFdr();
			for (int k=0; k<m_TargetSvrPred.size(); k++){
				SvrPredict dtmp = m_TargetSvrPred.get(k);
				Double tError = dtmp.getError();
				Double currFDR = dtmp.getFdr();
				// The q-value is the smallest FDR among targets with an absolute error at least as
				// large as this one, so it never exceeds the target's own FDR.
				if (Math.abs(tError) >= Math.abs(thresh) && currFDR < minFDR){
					minFDR = currFDR; 
				}
			}
			tmp.setQvalue(minFDR);
		}

		String oneline="";
		// Skips lines up to the "prot_hit_num" header. That header stays in oneline and is copied
		// into the output header.
		while (csvfile.getFilePointer() < csvfile.length()){
			oneline = csvfile.readLine().trim();
			if (oneline.startsWith("prot_hit_num")){
				break;
			}
		}
		
		output.write("prot_acc, " + oneline);
		output.write(",Predicted,Error,q");
		output.newLine();

		String prot_hit_num = "";
		String prot_acc = "";
		int count=0; 
		DecimalFormat threeDec = new DecimalFormat("0.000");

		// Write out candidate peptides that have qvalue not greater than the threshold
		for (int i=0; i<m_TargetSvrPred.size(); i++){
			SvrPredict tmp = m_TargetSvrPred.get(i);
			if (csvfile.getFilePointer() >= csvfile.length()){
				break;
			}
			oneline = csvfile.readLine().trim();
			if (oneline.length() == 0){
				break;
			}
			Scanner lineScanner = new Scanner(oneline);
			lineScanner.useDelimiter(",");

			prot_hit_num = lineScanner.next();
			prot_acc = lineScanner.next();
			
			// The first accession seen for a hit number is kept and written for every later row
			// with that number.
			if (prot_hash.get(prot_hit_num)==null){
				prot_hash.put(prot_hit_num, prot_acc);
			}
			
			// Written as a negation so that a q-value equal to the threshold is kept.
			if (!(tmp.getQvalue() > m_QThresh)){
				count++;		
				output.write(prot_hash.get(prot_hit_num) + ",");
				output.write(oneline+",");
				output.write(threeDec.format(tmp.getPredicted())+",");

				output.write(threeDec.format(tmp.getError())+ ","+threeDec.format(tmp.getQvalue()));
				output.newLine();
			}
		}
		output.write("The true positives at q-value of " + m_QThresh + ": " + count);
		output.newLine();
		} finally {
			output.close();
			csvfile.close();
		}
		return hit_file;
	}
}
