/*
 * Builds the PUT request that performs one action on a support session, such as take, hold,
 * transfer, assist or comment. Each instance stores a kind string chosen by its static factory.
 * That kind is sent as the "kind" field and also selects the API code and action name in two
 * matching switches. The three private constructors differ only in the extra fields they add.
 * Every factory passes one of the string constants, so the switches always find a matching case.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.json.FulongActionSSJson;
import com.galsario.fulong.json.FulongAssistantJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * /teams/:team_id/service_desk/support_sessions/:id/action
 * <p/>
 * action take: Take support session
 * <path_param>team_id: target team id</path_param><br/>
 * <path_param>id: target support session id</path_param>
 * <p/>
 * action hold: Hold support session
 * <path_param>team_id: target team id</path_param><br/>
 * <path_param>id: target support session id</path_param>
 * <p/>
 * action unhold: UnHold support session
 * <path_param>team_id: target team id</path_param><br/>
 * <path_param>id: target support session id</path_param>
 * <p/>
 * action assist: Create an action to assign assistant of a support session.<br/>
 * <path_param>team_id: the team_id of target team</path_param><br/>
 * <path_param>id: support session id</path_param><br/>
 * <form_param>assistant_1_id: assistant id to be assigned (optional)</form_param><br/>
 * <form_param>assistant_1_mode: permission of the assistant 1 (optional)</form_param><br/>
 * <form_param>assistant_2_id: assistant id to be assigned (optional)</form_param><br/>
 * <form_param>assistant_2_mode: permission of the assistant 2 (optional)</form_param><br/>
 * <form_param>kind: "assist", required</form_param><br/>
 */
public class SessionActionRequest extends BaseApi {

    /**
     * Fixed at construction; getApiCode and getActionName both switch on it, so it must be one of
     * the constants handled there.
     */
    private final String kind;

    /**
     * Used only by newTransferAction; the calling-card id is sent under the field name
     * "assignee_id".
     */
    private SessionActionRequest(FulongContext context, String target_kind, String teamId, String supportSessionId, String channelId,
                                 String calling_card_id) {
        super(context);
        this.kind = target_kind;
        setPath(String.format(Locale.getDefault(), "teams/%s/service_desk/support_sessions/%s/action", teamId, supportSessionId));
        addParam("kind", this.kind);
        addParam("channel_id", channelId);
        addParam("assignee_id", calling_card_id);
    }

    /**
     * Used only by newCommentAction; it adds the comment text alongside kind.
     */
    private SessionActionRequest(FulongContext context, String target_kind, String teamId, String supportSessionId, String comment) {
        super(context);
        this.kind = target_kind;
        setPath(String.format(Locale.getDefault(), "teams/%s/service_desk/support_sessions/%s/action", teamId, supportSessionId));
        addParam("kind", this.kind);
        addParam("comment", comment);
    }

    /**
     * Shared by take, release, hold, unhold, close, delete and assist; assist then adds its own
     * optional fields.
     */
    private SessionActionRequest(FulongContext context, String target_kind, String teamId, String supportSessionId) {
        super(context);
        this.kind = target_kind;
        setPath(String.format(Locale.getDefault(), "teams/%s/service_desk/support_sessions/%s/action", teamId, supportSessionId));
        addParam("kind", this.kind);
    }

    @Override
    public int getApiCode() {
        // A kind with no case, including UPDATE and CREATE, throws IllegalArgumentException. For
        // example, newCloseAction gives kind "close" and code 96.
        switch (this.kind) {
            case TAKE:
                return 92;
            case RELEASE:
                return 93;
            case HOLD:
                return 94;
            case UNHOLD:
                return 95;
            case DELETE:
                return 97;
            case CLOSE:
                return 96;
            case TRANSFER:
                return 98;
            case ASSIST:
                return 99;
            case COMMENT:
                return 100;
            default:
                throw new IllegalArgumentException("unsupported kind:" + this.kind);
        }
    }

    @Override
    public Type getResponseType() {
        return FulongActionSSJson.class;
    }

    @Override
    public String getActionName() {
        // Must stay in step with getApiCode; assist maps to "assign_assistant" rather than the
        // "_ss" pattern used by the others.
        switch (this.kind) {
            case TAKE:
                return "take_ss";
            case RELEASE:
                return "release_ss";
            case HOLD:
                return "hold_ss";
            case UNHOLD:
                return "unhold_ss";
            case DELETE:
                return "delete_ss";
            case CLOSE:
                return "close_ss";
            case TRANSFER:
                return "transfer_ss";
            case ASSIST:
                return "assign_assistant";
            case COMMENT:
                return "comment_ss";
            default:
                throw new IllegalArgumentException("unsupported kind:" + this.kind);
        }
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        // Every kind uses PUT, so this does not depend on the kind.
        return ExecutorRequest.HttpMethod.PUT;
    }

    /**
     * These constants are the values sent as "kind". They must stay compile-time constants because
     * they are used as case labels in the switches.
     */
    public static final String TAKE = "take";
    public static final String RELEASE = "release";
    public static final String HOLD = "hold";
    public static final String UNHOLD = "unhold";
    public static final String CLOSE = "close";
    public static final String DELETE = "delete";
    public static final String TRANSFER = "transfer";
    public static final String ASSIST = "assist";
    public static final String COMMENT = "comment";
    /**
     * No factory uses this or CREATE, and neither switch has a case for them, so a request built
     * with either would throw when asked for its code.
     */
    @SuppressWarnings("unused")
    public static final String UPDATE = "update";
    @SuppressWarnings("unused")
    public static final String CREATE = "create";

    public static SessionActionRequest newTakeAction(
            FulongContext context,
            String teamId,
            String supportSessionId
    ) {
        return new SessionActionRequest(context, TAKE, teamId, supportSessionId);
    }

    public static SessionActionRequest newReleaseAction(
            FulongContext context,
            String teamId,
            String supportSessionId
    ) {
        return new SessionActionRequest(context, RELEASE, teamId, supportSessionId);
    }

    public static SessionActionRequest newHoldAction(
            FulongContext context,
            String teamId,
            String supportSessionId
    ) {
        return new SessionActionRequest(context, HOLD, teamId, supportSessionId);
    }

    public static SessionActionRequest newUnholdAction(
            FulongContext context,
            String teamId,
            String supportSessionId
    ) {
        return new SessionActionRequest(context, UNHOLD, teamId, supportSessionId);
    }

    public static SessionActionRequest newTransferAction(
            FulongContext context,
            String teamId,
            String supportSessionId,
            String channelId,
            String calling_card_id
    ) {
        // Unlike the other factories, this passes a channel id and a calling-card id, which go
        // through the six-argument constructor.
        return new SessionActionRequest(context, TRANSFER, teamId, supportSessionId, channelId, calling_card_id);
    }

    public static SessionActionRequest newCloseAction(
            FulongContext context,
            String teamId,
            String supportSessionId
    ) {
        return new SessionActionRequest(context, CLOSE, teamId, supportSessionId);
    }

    public static SessionActionRequest newDeleteAction(
            FulongContext context,
            String teamId,
            String supportSessionId
    ) {
        return new SessionActionRequest(context, DELETE, teamId, supportSessionId);
    }

    public static SessionActionRequest newAssistAction(
            FulongContext context,
            String teamId,
            String supportSessionId,
            FulongAssistantJson assistant
    ) {
        // The request is created with only kind set, and the assistant fields are added
        // afterwards.
        SessionActionRequest request = new SessionActionRequest(
                context,
                ASSIST,
                teamId,
                supportSessionId
        );

        // A null assistant leaves just kind. Otherwise each of the four fields is added only when
        // it is non-null, so id1 = 5 with mode1 null adds only assistant_1_id "5".
        if (assistant != null) {
            if (assistant.id1 != null) {
                request.addParam("assistant_1_id", String.valueOf(assistant.id1));
            }
            if (assistant.mode1 != null) {
                request.addParam("assistant_1_mode", String.valueOf(assistant.mode1));
            }

            if (assistant.id2 != null) {
                request.addParam("assistant_2_id", String.valueOf(assistant.id2));
            }
            if (assistant.mode2 != null) {
                request.addParam("assistant_2_mode", String.valueOf(assistant.mode2));
            }
        }
        return request;
    }

    public static SessionActionRequest newCommentAction(FulongContext context, String teamId,
                                                        String supportSessionId, String comment) {
        // The comment is passed through as given, with no null check.
        return new SessionActionRequest(context, COMMENT, teamId, supportSessionId, comment);
    }

}
