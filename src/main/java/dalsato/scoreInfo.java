package dalsato;

/**
 * 
 * Holds a line of text together with its score
 * 
 */
public class scoreInfo {
	/**
	 * Defaults to an empty line and a zero score, so the getters return these values until a
	 * setter is called.
	 */
	private String line = ""; 
	private Double score = 0.0;
	
	public void setLine(String oneline){
		this.line = oneline;
	}
	public void setScore(Double s){
		this.score = s;
	}
	
	public String getLine(){
		return line;
	}
	public Double getScore(){
		return score;
	}
}
