// Stand-in for simpleKML.model.Data of the simpleKML library (not served): a <Data name="..."> entry
// and the text of its <value>.
package simpleKML.model;

public class Data {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
