/*
 * Holds a fixed integer id and name; the no-arg constructor leaves id 0 and an empty name.
 */
package unnamed;

public class CategoryItem {
	
	private int id = 0;
	private String name = "";
	
	public CategoryItem(){
		
	}

	public CategoryItem(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
