package dalsato;

/**
 * 
 * Holds the svr prediction of one peptide: the predicted retention time, its error
 * (predicted less observed), and the FDR and q-value that qvalue sets
 * 
 */
public class SvrPredict {
	/**
	 * Every field starts at 0.0, so getFdr and getQvalue read zero until qvalue sets them.
	 */
	private Double m_Predicted = 0.0;
	private Double m_Error = 0.0;
	private Double m_Fdr = 0.0;
	private Double m_Qvalue = 0.0;
	
	public void setPredicted(Double predicted){
		m_Predicted = predicted;
	}
	public void setError(Double error){
		m_Error = error;
	}
	public void setFdr(Double fdr){
		m_Fdr = fdr;
	}
	public void setQvalue(Double q){
		m_Qvalue = q;
	}
	
	public Double getPredicted(){
		return m_Predicted;
	}
	public Double getError(){
		return m_Error;
	}
	public Double getFdr(){
		return m_Fdr;
	}
	public Double getQvalue(){
		return m_Qvalue;
	}
}
