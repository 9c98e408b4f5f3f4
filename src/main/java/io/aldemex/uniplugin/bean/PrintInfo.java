/*
 * Carries one print job: the paper settings, a copy count, the template items in model and a raw
 * JSON array of beans. parsePrintBean fills each template item's contentValue from the bean
 * property named by that item's content, so model must be set before it is called.
 */
package io.aldemex.uniplugin.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机信息
 */
public class PrintInfo {
    /**
     * paper: {
     * width:50,
     * type:1,
     * height:30,
     * orientation: 0, //打印方向0度，默认为0度
     * printDensity: 3, //打印浓度
     * },
     * copies: 2, //份数,默认1
     * model: [
     * {
     * x:0,
     * y:0,
     * type:1,    //1：文字 2：条形码 3：二维码 4：图片 5：画线
     * width:5,
     * height:50,
     * scale: 2.2,
     * orientation:0, //方向：0、90、180、270
     * alignment:1,
     * typeface:1,
     * }
     * ]
     */
    private PaperInfo paper = new PaperInfo();
    private List<PrintModel> model = new ArrayList<>();

    /**
     * Zero or negative values read back as one through getCopies.
     */
    private int copies;
    private JSONArray printBeans;

    public PaperInfo getPaper() {
        return paper;
    }

    public void setPaper(PaperInfo paper) {
        this.paper = paper;
    }

    public List<PrintModel> getModel() {
        return model;
    }

    public void setModel(List<PrintModel> model) {
        this.model = model;
    }

    public int getCopies() {
        return Math.max(copies, 1);
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }


    public JSONArray getPrintBeans() {
        return printBeans;
    }

    public void setPrintBeans(JSONArray printBeans) {
        this.printBeans = printBeans;
    }

    /**
     * 以每个模板项的 content 为键，从 bean 中取出对应的值填入 contentValue
     */
    public void parsePrintBean(Object bean) {
        try {
            // fastjson converts the bean to a JSON structure; if the bean does not convert to an
            // object, the cast throws.
            JSONObject object = (JSONObject) JSON.toJSON(bean);
            for (PrintModel model : this.model) {
                // If the content key is absent from the bean, contentValue is left null. With a
                // bean {"name":"A"} and content "name", it becomes "A".
                model.contentValue = object.getString(model.content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so callers see the failure, and items
            // filled before it keep their new values.
            throw e;
        }
    }
}
