/*
 * Holds a result code, message, optional sub code and detail list, whose fields are set only
 * through the Builder and package-level setters. The getters treat code 200 as special: in that
 * case the sub code and details describe the result, and otherwise the code and message do.
 */
package com.galsario.fulong.task;

import java.util.ArrayList;
import java.util.List;

public class TaskResult {
    private int code;
    private String message;
    private Integer subCode;
    private List<String> details;

    static void setDetails(TaskResult result, List<String> details) {
        result.details = details;
    }

    static void setSubCode(TaskResult result, Integer subCode) {
        result.subCode = subCode;
    }

    static void setCode(TaskResult result, int code) {
        result.code = code;
    }

    static void setMessage(TaskResult result, String message) {
        result.message = message;
    }

    public static class Builder {
        private int code;
        private String message;
        private Integer subCode;
        private List<String> details;

        /**
         * Copies whatever was set. Unset fields stay 0 or null, so an empty Builder yields code 0
         * with a null message.
         */
        public TaskResult build() {
            TaskResult result = new TaskResult();
            setCode(result, code);
            setMessage(result, message);
            setSubCode(result, subCode);
            setDetails(result, details);
            return result;
        }

        public Builder withSubCodeAndDetails(Integer subCode, List<String> details) {
            this.subCode = subCode;
            this.details = details;
            return this;
        }

        public Builder withCodeAndMessage(int code, String message) {
            this.code = code;
            this.message = message;
            return this;
        }
    }

    /**
     * Returns the code unless it is 200, in which case it returns the sub code. For example, code
     * 200 with no sub code gives -1, and code 404 gives 404.
     */
    public int getResultCode() {
        if (code != 200) {
            return code;
        } else {
            return getSubCode();
        }
    }

    /**
     * Never returns null. A null list becomes a fresh empty list, while a stored list is returned
     * as it is.
     */
    public List<String> getDetails() {
        return details == null ? new ArrayList<String>(0) : details;
    }

    public Integer getSubCode() {
        return subCode == null ? -1 : subCode;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * For code 200, joins the details with '-' and appends the sub code in brackets, so details a
     * and b with sub code 7 give a-b(7). Any other code gives message(code).
     */
    public String toDetailedString() {
        StringBuilder builder = new StringBuilder();
        if (code != 200) {
            builder.append(message).append("(").append(code).append(")");
        } else {
            for (String item : getDetails()) {
                if (builder.length() > 0) {
                    builder.append("-");
                }
                builder.append(item);
            }
            builder.append("(").append(getSubCode()).append(")");
        }
        return builder.toString();
    }

    /**
     * Follows the same split as toDetailedString but without the bracketed code. Code 200 with no
     * details gives an empty string.
     */
    public String getSummary() {
        if (code != 200) {
            return message;
        } else {
            StringBuilder builder = new StringBuilder();
            for (String item: getDetails()) {
                if (builder.length() > 0) {
                    builder.append("-");
                }
                builder.append(item);
            }
            return builder.toString();
        }
    }

    private TaskResult() {
    }
}
