// Stand-in for simpleKML.model.ExtendedData of the simpleKML library (not served): the <Data>
// entries of an <ExtendedData> element.
package simpleKML.model;

import java.util.List;

public class ExtendedData {

    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
    }
}
