package taskresult;

import com.galsario.lookup.json.BaseResponse;

/**
 * What a LookupTask ends with: the index of the server last asked, the task's API result (see
 * LookupTask) and the parsed answer, or an empty one holding the failure.
 */
public class TaskResult {
    private final int index;
    private final int apiResult;
    private final BaseResponse response;

    public TaskResult(int index, int apiResult, BaseResponse response) {
        this.index = index;
        this.apiResult = apiResult;
        this.response = response;
    }

    public int getIndex() {
        return index;
    }

    public int getApiResult() {
        return apiResult;
    }

    public BaseResponse getResponse() {
        return response;
    }
}
