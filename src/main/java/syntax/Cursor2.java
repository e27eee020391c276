/*
 * Records a position among candidates: a parent, current, next and previous Candidate and two int
 * indices, all public fields that callers fill in.
 */
package syntax;

public class Cursor2 {

	public int previousIndex;
	public int nextIndex;
	public Candidate parent;
	public Candidate current;
	public Candidate next;
	public Candidate previous; 
	
    public Cursor2() {
	}
    
	@Override
	public String toString() {
		return "parent:"+parent+"\n"
				+"current:"+current+"\n"
				+"next:"+next+"\n"
				+"previous:"+previous;
	}
    
}
