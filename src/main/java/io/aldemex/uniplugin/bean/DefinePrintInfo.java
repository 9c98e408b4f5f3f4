package io.aldemex.uniplugin.bean;

import java.util.List;

/**
 * 打印机信息
 */
public class DefinePrintInfo {
    /**
     * paper: {
     * width:50,
     * type:1,
     * height:30,
     * orientation: 0, //打印方向0度，默认为0度
     * printDensity: 3, //打印浓度
     * duration:3000,
     * },
     * copies: 2, //份数,默认1
     * printBeans: [{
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
     * }]
     */
    private PaperInfo paper = new PaperInfo();

    /**
     * getCopies never reports fewer than one.
     */
    private int copies;
    /**
     * Stays null until setPrintBeans is called.
     */
    private List<PrintBean> printBeans;

    public PaperInfo getPaper() {
        return paper;
    }

    public void setPaper(PaperInfo paper) {
        this.paper = paper;
    }

    public int getCopies() {
        // Zero or negative reads as 1. For example, 0 gives 1, -2 gives 1 and 3 gives 3.
        return Math.max(copies, 1);
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public List<PrintBean> getPrintBeans() {
        return printBeans;
    }

    public void setPrintBeans(List<PrintBean> printBeans) {
        this.printBeans = printBeans;
    }
}
