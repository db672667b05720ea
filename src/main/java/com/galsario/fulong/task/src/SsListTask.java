/*
 * Fetches one page of a list filtered by a keyword and keeps the result. At step 0 the page number
 * becomes a decimal string in an SsListRequest, which is submitted as step 1. At step 1 the data
 * is stored for getSsList when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SsListRequest;
import com.galsario.fulong.json.FulongSSListJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SsListTask extends FulongTask  {
    private final String keyword;
    private final int pageIndex;
    private FulongSSListJson ssList;

    /**
     * page is not range-checked here; e.g. 0 or -1 is sent as "0" or "-1".
     */
    public SsListTask(FulongContext context, int page, String keyword) {
        super(context);
        this.keyword  = keyword;
        this.pageIndex = page;
    }

    /**
     * Null until step 1 stores a matching response.
     */
    public FulongSSListJson getSsList() {
        return ssList;
    }


    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                SsListRequest request = new SsListRequest(getConfig(), String.valueOf(pageIndex), keyword);
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        ssList = (FulongSSListJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }
}
