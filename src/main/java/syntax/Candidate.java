/*
 * Mutable holder for one syntax match candidate: its MatchRule, the begin and end text, the value,
 * a distance, three lengths and an optional EditRecord. toString reads kind.name, so kind must be
 * set before it is called.
 */
package syntax;

import com.seldaria.anwriter.editview.EditRecord;

public class Candidate {
	public MatchRule kind;
	public String beginText;
	public String endText;
	public String value;
	public int distance;
	public int beginLength;
	public int endLength;
	public int length;
	public EditRecord editItem = null;
	
	public Candidate() {
	}

	@Override
	public String toString() {
		return "type:"+kind.name+" value:"+value+" begintext:"+beginText+" endtext:"+endText+" dist:"+distance
				+" bLength:"+beginLength+" eLength:"+endLength+" len:"+length+"\n";
	}

}
