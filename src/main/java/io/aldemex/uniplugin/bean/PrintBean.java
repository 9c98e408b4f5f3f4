package io.aldemex.uniplugin.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One printed page. Its model list starts empty rather than null.
 */
public class PrintBean {
    /**
     *
     data: [{
     model: [
     {
     x:0,
     y:0,
     type:1,    //1：文字 2：条形码 3：二维码 4：图片 5：画线
     width:5,
     height:50,
     scale: 2.2,
     orientation:0, //方向：0、90、180、270
     alignment:1,
     typeface:1,
     }
     ]
     }]
     */

    public List<PrintModel> model = new ArrayList<>();

}
