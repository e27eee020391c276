/*
 * Pairs a word count with a list of words; count starts at zero and the list starts empty, as
 * separate public fields.
 */
package syntax;

import java.util.ArrayList;

public class SpellData {
	
	public SpellData(){
		count = 0;
		words = new  ArrayList<>();
	}
	public int count;
	public ArrayList<String> words;

	@Override
	public String toString() {
		return "SpellData:"+count+" "+words;
	}
	
}
