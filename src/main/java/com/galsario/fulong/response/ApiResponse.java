package com.galsario.fulong.response;

import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.xml.FulongSystemcrisisXML;
import com.galsario.lookup.utils.GsonHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One Fulong API answer. JSON answers are the envelope {"result": code, "msg": [details],
 * "data": {...}, "command": {...}}: code 20200 is success, data is read as the request's
 * response type (a Gson JsonObject by default), command as FulongCommandJson. The be-status
 * document (FulongSystemcrisisXML) is XML. A strict request whose body cannot be read counts as a
 * failed execution.
 */
public class ApiResponse {

    public static final int RESULT_OK = 20200;

    private TaskExecutor.ExecutionResult executionResult;
    private final int httpResult;
    private final TaskExecutor.TaskResult result;
    private int code;
    private List<String> details = Collections.emptyList();
    private Object data;
    private JsonElement rawData;
    private FulongCommandJson command;

    public ApiResponse(TaskExecutor.TaskResult result, Type type, Boolean strict) {
        this.result = result;
        executionResult = result.getResultCode();
        httpResult = result.getHttpCode();
        String body = result.getBody();
        if (executionResult != TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC || body == null || body.isEmpty()) {
            return;
        }
        try {
            if (type == FulongSystemcrisisXML.class) {
                data = httpResult == 200 ? FulongSystemcrisisXML.parse(body) : null;
            } else {
                readEnvelope(JsonParser.parseString(body).getAsJsonObject(), type);
            }
        } catch (RuntimeException e) {
            // JsonParseException, IllegalStateException (not an object) or an XML error
            if (Boolean.TRUE.equals(strict)) {
                executionResult = TaskExecutor.ExecutionResult.HTTP_RESULT_FAILED;
            }
        }
    }

    private void readEnvelope(JsonObject envelope, Type type) {
        if (envelope.has("result") && !envelope.get("result").isJsonNull()) {
            code = envelope.get("result").getAsInt();
        }
        if (envelope.has("msg") && envelope.get("msg").isJsonArray()) {
            List<String> list = new ArrayList<>();
            for (JsonElement item : envelope.getAsJsonArray("msg")) {
                list.add(item.isJsonNull() ? null : item.getAsString());
            }
            details = list;
        }
        if (envelope.has("command") && envelope.get("command").isJsonObject()) {
            command = GsonHolder.getGson().fromJson(envelope.get("command"), FulongCommandJson.class);
        }
        rawData = envelope.get("data");
        if (rawData != null && !rawData.isJsonNull()) {
            data = type == JsonObject.class || type == JsonElement.class
                    ? (rawData.isJsonObject() || type == JsonElement.class ? rawData : null)
                    : GsonHolder.getGson().fromJson(rawData, type);
        }
    }

    /** The API result code (20200 = success); 0 when the answer had none. */
    public int getCode() {
        return code;
    }

    /** The messages the server sent with the result. */
    public List<String> getDetails() {
        return details;
    }

    /** The messages joined with "-", or the failure's message when the exchange failed. */
    public String getMessage() {
        if (result.getException() != null) {
            return result.getException().getMessage();
        }
        return String.join("-", details);
    }

    public boolean isSuccess() {
        return data instanceof FulongSystemcrisisXML ? httpResult == 200 : code == RESULT_OK;
    }

    /** The HTTP status, -1 when there was none. */
    public int getHttpResult() {
        return httpResult;
    }

    /** The parsed data: an instance of the request's response type, or null. */
    public Object getData() {
        return data;
    }

    /** The data as a list of strings when it is an array, else null. */
    public List<String> getList() {
        if (rawData == null || !rawData.isJsonArray()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (JsonElement item : (JsonArray) rawData) {
            list.add(item.isJsonNull() ? null : item.getAsString());
        }
        return list;
    }

    public FulongCommandJson getCommandJson() {
        return command;
    }

    public String getHeader(String name) {
        return result.getHeader(name);
    }

    /** The exception that ended a failed exchange, or null. */
    public Exception getException() {
        return result.getException();
    }

    /** Answers here always come from the network; nothing caches them. */
    public boolean isFromCache() {
        return false;
    }

    public TaskExecutor.ExecutionResult getExecutionResult() {
        return executionResult;
    }

    /** Lets a task override the outcome (e.g. a crisis notice fails a sign-in that got through). */
    public void setExecutionResult(TaskExecutor.ExecutionResult executionResult) {
        this.executionResult = executionResult;
    }

    @Override
    public String toString() {
        return "ApiResponse{" + executionResult + ", http " + httpResult + ", code " + code + ", " + details + "}";
    }
}
