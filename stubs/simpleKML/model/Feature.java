// Stand-in for simpleKML.model.Feature of the simpleKML library (not served): base of Document and
// Placemark, with name, description and ExtendedData. Only the members the app calls, plus the
// setters the stand-in Serializer fills it with.
package simpleKML.model;

public abstract class Feature {

    private String name;
    private String description;
    private ExtendedData extendedData;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ExtendedData getExtendedData() {
        return extendedData;
    }

    public void setExtendedData(ExtendedData extendedData) {
        this.extendedData = extendedData;
    }
}
