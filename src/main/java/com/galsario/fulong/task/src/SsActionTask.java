/*
 * Performs one of nine named actions on a session identified by two integer ids and keeps the
 * action result. Each static factory passes its action word and any extra data to a private
 * constructor. The extras land in comment, assistantInfo or the two transfer fields, which stay
 * null for actions that do not use them. At step 0 onResult switches on the action word to pick
 * the matching SessionActionRequest factory and submits the request as step 1. At step 1 the
 * response data is stored for getActionResult when requestCode is 2 and response code is 20200.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SessionActionRequest;
import com.galsario.fulong.json.FulongActionSSJson;
import com.galsario.fulong.json.FulongAssistantJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class SsActionTask extends FulongTask {
    private final String action;
    private final int primaryId;
    private final int secondaryId;
    private FulongActionSSJson actionResult;

    /**
     * The assistant data is handed unchanged to newAssistAction when the request is built.
     */
    public static SsActionTask assist(FulongContext context, int primaryId, int secondaryId, FulongAssistantJson assistantInfo) {
        return new SsActionTask(context, "assist", primaryId, secondaryId, assistantInfo);
    }

    public static SsActionTask close(FulongContext context, int primaryId, int secondaryId) {
        return new SsActionTask(context, "close", primaryId, secondaryId);
    }

    /**
     * The comment text is kept in the comment field and read only for the "comment" action.
     */
    public static SsActionTask comment(FulongContext context, int primaryId, int secondaryId, String comment) {
        return new SsActionTask(context, "comment", primaryId, secondaryId, comment);
    }

    public static SsActionTask delete(FulongContext context, int primaryId, int secondaryId) {
        return new SsActionTask(context, "delete", primaryId, secondaryId);
    }

    public static SsActionTask hold(FulongContext context, int primaryId, int secondaryId) {
        return new SsActionTask(context, "hold", primaryId, secondaryId);
    }

    public static SsActionTask release(FulongContext context, int primaryId, int secondaryId) {
        return new SsActionTask(context, "release", primaryId, secondaryId);
    }

    public static SsActionTask take(FulongContext context, int primaryId, int secondaryId) {
        return new SsActionTask(context, "take", primaryId, secondaryId);
    }

    /**
     * targetSaasName is stored as transferTarget and reason as transferDetail; both reach
     * newTransferAction in that order.
     */
    public static SsActionTask transfer(FulongContext context, int primaryId, int secondaryId, String targetSaasName, String reason) {
        return new SsActionTask(context, "transfer", primaryId, secondaryId, targetSaasName, reason);
    }

    public static SsActionTask unhold(FulongContext context, int primaryId, int secondaryId) {
        return new SsActionTask(context, "unhold", primaryId, secondaryId);
    }


    /**
     * Optional per-action inputs. Each is set by at most one constructor and is null for every
     * other action.
     */
    private String comment;
    private FulongAssistantJson assistantInfo;
    private String transferTarget;
    private String transferDetail;

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                SessionActionRequest request;
                // These strings must match the ones the factories pass. A mismatch falls to the
                // default branch and throws when step 0 runs, not when the task is created.
                switch (action) {
                    case "assist":
                        request = SessionActionRequest.newAssistAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId), assistantInfo);
                        break;
                    case "delete":
                        request = SessionActionRequest.newDeleteAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                        break;
                    case "unhold":
                        request = SessionActionRequest.newUnholdAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                        break;
                    case "hold":
                        request = SessionActionRequest.newHoldAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                        break;
                    case "take":
                        request = SessionActionRequest.newTakeAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                        break;
                    case "close":
                        request = SessionActionRequest.newCloseAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                        break;
                    case "comment":
                        request = SessionActionRequest.newCommentAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId), comment);
                        break;
                    case "release":
                        request = SessionActionRequest.newReleaseAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId));
                        break;
                    case "transfer":
                        request = SessionActionRequest.newTransferAction(getConfig(), String.valueOf(primaryId), String.valueOf(secondaryId), transferTarget, transferDetail);
                        break;
                    // All nine factories use words listed above and the constructors are private,
                    // so this branch is not reached through the factories.
                    default:
                        throw new IllegalArgumentException("unsupported kind:" + action);
                }
                // Every case either assigns request or throws, so request is always set here.
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        actionResult = (FulongActionSSJson) response.getData();
                    }
                }
                break;
        }
        return super.onResult(step, api, requestCode, response);
    }

    /**
     * Null until step 1 stores a matching response.
     */
    public FulongActionSSJson getActionResult() {
        return actionResult;
    }

    /**
     * Base constructor for actions that need only the two ids; the other constructors chain
     * through it before setting their extra field.
     */
    private SsActionTask(FulongContext context, String action, int primaryId, int secondaryId) {
        super(context);
        this.action = action;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    /**
     * The overloads are told apart by parameter count and type: one String for comment,
     * FulongAssistantJson for assist, and two Strings for transfer.
     */
    private SsActionTask(FulongContext context, String action, int primaryId, int secondaryId, String comment) {
        this(context, action, primaryId, secondaryId);
        this.comment = comment;
    }

    private SsActionTask(FulongContext context, String action, int primaryId, int secondaryId, FulongAssistantJson assistantInfo) {
        this(context, action, primaryId, secondaryId);
        this.assistantInfo = assistantInfo;
    }

    private SsActionTask(FulongContext context, String action, int primaryId, int secondaryId, String transferTarget, String transferDetail) {
        this(context, action, primaryId, secondaryId);
        this.transferDetail = transferDetail;
        this.transferTarget = transferTarget;
    }

}
