// Stand-in for the IM server's messaging services (not the real server): conversations, sending,
// messages, read status and typing, kept in memory; pushes to the other members' connections.
package standin.im;

import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageNoticeModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.idl.typing.models.DeliveryTypingModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.pack.common.TypeHolder;
import com.selrovel.protocol.core.Request;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Conversation, send, message, read-status and typing operations over in-memory conversations
 * and messages. A single conversation's id is "a:b" (smaller id first), a group's "g<n>".
 * <ul>
 * <li>IDLConversation: create (with parentId/nodeType for a child), listNewest, getByIdUnlimited,
 * getChildren, listMembers, add/removeMembers, updateTitle/Icon/Tag/Extension/ExtByKeys,
 * updateOwner, updateAuthority/MemberLimit/SuperGroup (owner), quit, quitSilent, disband (shared
 * changes push "convex" to the others; a removed member gets isKicked), updateNotificationOff,
 * updateNotificationSound, updateMemberExtension, setTop, hides, updateStatus, hideAndClear, clear
 * (the caller's own view; hiding, top and notification push "conp" to the caller's connection,
 * where the user's other devices would be).</li>
 * <li>IDLSend: send, forward: a new message, pushed as "msg" to the other members.</li>
 * <li>IDLMessage: listMessages, getMessageById, removes (for the caller), recallMessage (the
 * sender only) and updateExtension ("msgInfo" to the others), updateMemberTag ("msgTag" to the
 * caller), listMemberStatusByMessageId, listUnreadMembers (read status from
 * IDLMessageStatus/updateToRead).</li>
 * <li>Typing: send, pushed as "typing" to the other member.</li>
 * </ul>
 * A system message attached to an operation is stored and pushed like a sent one.
 */
public final class MessagingServices {

    public static final String ERR_PARAM = "101002";
    public static final String ERR_NO_CONVERSATION = "130001";
    public static final String ERR_NOT_MEMBER = "130002";
    public static final String ERR_NOT_OWNER = "130003";
    public static final String ERR_NO_MESSAGE = "130004";

    static final class Member {
        boolean hidden;
        int notificationOff;
        long sort;
        /** messages created before this are cleared for the member */
        long clearedAt;
        String sound;
        Map<String, String> extension;
        final Set<Long> deleted = new HashSet<Long>();
        /** private tags of messages */
        final Map<Long, Long> tags = new ConcurrentHashMap<Long, Long>();
    }

    static final class Conv {
        String cid;
        int type;
        String title;
        String icon;
        Map<String, String> extension;
        long tag;
        long createAt;
        long owner;
        boolean disbanded;
        int authority;
        int memberLimit;
        int superGroup;
        String parentId;
        int nodeType;
        /** members in joining order */
        final Map<Long, Member> members = Collections.synchronizedMap(new java.util.LinkedHashMap<Long, Member>());
        final List<Msg> messages = new ArrayList<Msg>();
    }

    static final class Msg {
        long mid;
        String cid;
        long sender;
        long createdAt;
        Integer type;
        Integer creatorType;
        ContentModel content;
        Long tag;
        Map<String, String> extension;
        int recall;
    }

    private static final Map<String, ImServer.RpcHandler> sHandlers = new ConcurrentHashMap<String, ImServer.RpcHandler>();
    private static final Map<Long, Set<Long>> sReaders = new ConcurrentHashMap<Long, Set<Long>>();
    private static final Map<String, Conv> sConvs = new ConcurrentHashMap<String, Conv>();
    private static final Map<Long, Msg> sMessages = new ConcurrentHashMap<Long, Msg>();
    private static final AtomicLong sNextGroup = new AtomicLong(100);
    private static final AtomicLong sNextMid = new AtomicLong(1000);
    private static final AtomicLong sClock = new AtomicLong();

    private MessagingServices() {
    }

    private static final Type LONGS = new TypeHolder<List<Long>>() {}.getType();
    private static final Type STRINGS = new TypeHolder<List<String>>() {}.getType();
    private static final Type MAP = new TypeHolder<Map<String, String>>() {}.getType();

    public static void install(final ImServer im) {
        register(im, "IDLConversation/create", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(CreateConversationModel.class, SendMessageModel.class);
                CreateConversationModel model = (CreateConversationModel) args[0];
                long uid = uid(call);
                if (model == null || model.openIds == null || model.openIds.isEmpty()) {
                    throw new ImServer.RpcError(ERR_PARAM, "openIds empty");
                }
                Conv conv;
                synchronized (sConvs) {
                    if (model.type != null && model.type == 1) {
                        long peer = model.openIds.get(0);
                        String cid = Math.min(uid, peer) + ":" + Math.max(uid, peer);
                        conv = sConvs.get(cid);
                        if (conv != null) {
                            // an existing single conversation is shown again
                            conv.members.get(uid).hidden = false;
                            return cid;
                        }
                        conv = new Conv();
                        conv.cid = cid;
                        conv.type = 1;
                    } else {
                        conv = new Conv();
                        conv.cid = "g" + sNextGroup.incrementAndGet();
                        conv.type = 2;
                    }
                    conv.title = model.title;
                    conv.icon = model.icon;
                    conv.extension = model.extension;
                    conv.tag = model.tag == null ? 0 : model.tag;
                    conv.parentId = model.parentId;
                    conv.nodeType = model.nodeType == null ? 0 : model.nodeType;
                    conv.createAt = now();
                    conv.owner = uid;
                    conv.members.put(uid, new Member());
                    for (Long id : model.openIds) {
                        if (id != null && !conv.members.containsKey(id)) {
                            conv.members.put(id, new Member());
                        }
                    }
                    sConvs.put(conv.cid, conv);
                }
                system(im, conv, uid, (SendMessageModel) args[1]);
                return conv.cid;
            }
        });
        register(im, "IDLConversation/listNewest", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Integer count = (Integer) call.args(Integer.class)[0];
                final long uid = uid(call);
                List<Conv> list = new ArrayList<Conv>();
                for (Conv conv : sConvs.values()) {
                    Member member = conv.members.get(uid);
                    if (member != null && !member.hidden && !conv.disbanded) {
                        list.add(conv);
                    }
                }
                Collections.sort(list, new Comparator<Conv>() {
                    @Override
                    public int compare(Conv a, Conv b) {
                        return Long.compare(lastModify(b, uid), lastModify(a, uid));
                    }
                });
                List<ConversationModel> models = new ArrayList<ConversationModel>();
                for (Conv conv : list.subList(0, Math.min(list.size(), count == null ? 0 : count))) {
                    models.add(model(conv, uid));
                }
                return models;
            }
        });
        register(im, "IDLConversation/getByIdUnlimited", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Conv conv = conv((String) call.args(String.class)[0]);
                return model(conv, uid(call));
            }
        });
        register(im, "IDLConversation/listMembers", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Integer.class, Integer.class);
                Conv conv = member(args[0], uid(call));
                List<MemberRoleModel> models = new ArrayList<MemberRoleModel>();
                List<Long> ids = new ArrayList<Long>(conv.members.keySet());
                int offset = args[1] == null ? 0 : (Integer) args[1];
                int count = args[2] == null ? 0 : (Integer) args[2];
                for (int i = offset; i < ids.size() && i - offset < count; i++) {
                    MemberRoleModel model = new MemberRoleModel();
                    model.openIdEx = openIdEx(ids.get(i));
                    model.role = ids.get(i) == conv.owner ? 1 : 0;
                    models.add(model);
                }
                return models;
            }
        });
        register(im, "IDLConversation/addMembers", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, LONGS, SendMessageModel.class);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                group(conv);
                List<Long> added = new ArrayList<Long>();
                for (Long id : (List<Long>) args[1]) {
                    if (id != null && !conv.members.containsKey(id)) {
                        conv.members.put(id, new Member());
                        added.add(id);
                    }
                }
                if (!added.isEmpty()) {
                    system(im, conv, uid, (SendMessageModel) args[2]);
                    notifyMembers(im, conv, uid);
                }
                return added;
            }
        });
        register(im, "IDLConversation/removeMembers", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, LONGS, Boolean.class, SendMessageModel.class);
                long uid = uid(call);
                Conv conv = owner(args[0], uid);
                group(conv);
                List<Long> removed = new ArrayList<Long>();
                for (Long id : (List<Long>) args[1]) {
                    if (id != null && id != uid && conv.members.remove(id) != null) {
                        removed.add(id);
                    }
                }
                if (!removed.isEmpty()) {
                    system(im, conv, uid, (SendMessageModel) args[3]);
                    notifyMembers(im, conv, uid);
                    for (Long id : removed) {
                        ConversationNotificationModel kicked = notification(conv);
                        kicked.isKicked = true;
                        im.push(String.valueOf(id), "convex", kicked);
                    }
                }
                return removed;
            }
        });
        for (final String field : new String[] {"Title", "Icon"}) {
            register(im, "IDLConversation/update" + field, new ImServer.RpcHandler() {
                @Override
                public Object handle(ImServer.Call call) throws Exception {
                    Object[] args = call.args(String.class, String.class, SendMessageModel.class);
                    long uid = uid(call);
                    Conv conv = member(args[0], uid);
                    if ("Title".equals(field)) {
                        conv.title = (String) args[1];
                    } else {
                        conv.icon = (String) args[1];
                    }
                    system(im, conv, uid, (SendMessageModel) args[2]);
                    notifyMembers(im, conv, uid);
                    return null;
                }
            });
        }
        register(im, "IDLConversation/updateTag", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Long.class);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                conv.tag = args[1] == null ? 0 : (Long) args[1];
                notifyMembers(im, conv, uid);
                return null;
            }
        });
        register(im, "IDLConversation/updateExtension", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, MAP);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                conv.extension = (Map<String, String>) args[1];
                notifyMembers(im, conv, uid);
                return null;
            }
        });
        register(im, "IDLConversation/updateOwner", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Long.class, SendMessageModel.class);
                long uid = uid(call);
                Conv conv = owner(args[0], uid);
                Long next = (Long) args[1];
                if (next == null || !conv.members.containsKey(next)) {
                    throw new ImServer.RpcError(ERR_NOT_MEMBER, "new owner is not a member");
                }
                conv.owner = next;
                system(im, conv, uid, (SendMessageModel) args[2]);
                return null;
            }
        });
        register(im, "IDLConversation/quit", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Boolean.class, SendMessageModel.class);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                group(conv);
                system(im, conv, uid, (SendMessageModel) args[2]);
                leave(conv, uid);
                notifyMembers(im, conv, uid);
                return null;
            }
        });
        register(im, "IDLConversation/disband", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                Conv conv = owner(call.args(String.class)[0], uid);
                group(conv);
                conv.disbanded = true;
                ConversationNotificationModel model = notification(conv);
                model.isDisband = true;
                for (Long id : others(conv, uid)) {
                    im.push(String.valueOf(id), "convex", model);
                }
                return null;
            }
        });
        register(im, "IDLConversation/updateNotificationOff", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Integer.class);
                long uid = uid(call);
                Member member = member(args[0], uid).members.get(uid);
                member.notificationOff = args[1] == null ? 0 : (Integer) args[1];
                own(im, (String) args[0], uid, member);
                return null;
            }
        });
        register(im, "IDLConversation/setTop", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Boolean.class);
                long uid = uid(call);
                Member member = member(args[0], uid).members.get(uid);
                member.sort = Boolean.TRUE.equals(args[1]) ? now() : 0;
                own(im, (String) args[0], uid, member);
                return member.sort;
            }
        });
        register(im, "IDLConversation/hides", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                for (String cid : (List<String>) call.args(STRINGS)[0]) {
                    Member member = member(cid, uid).members.get(uid);
                    member.hidden = true;
                    own(im, cid, uid, member);
                }
                return null;
            }
        });
        register(im, "IDLConversation/hideAndClear", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                Member member = member(call.args(String.class)[0], uid).members.get(uid);
                member.hidden = true;
                member.clearedAt = now();
                return null;
            }
        });
        register(im, "IDLConversation/clear", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                member(call.args(String.class)[0], uid).members.get(uid).clearedAt = now();
                return null;
            }
        });
        register(im, "IDLSend/send", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                SendMessageModel model = (SendMessageModel) call.args(SendMessageModel.class)[0];
                long uid = uid(call);
                if (model == null || model.content == null) {
                    throw new ImServer.RpcError(ERR_PARAM, "no content");
                }
                Conv conv = member(model.conversationId, uid);
                if (conv.disbanded) {
                    throw new ImServer.RpcError(ERR_NOT_MEMBER, "conversation disbanded");
                }
                return deliver(im, conv, uid, model.type, model.creatorType, model.content, model.tag, model.extension);
            }
        });
        register(im, "IDLSend/forward", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                ForwardMessageModel model = (ForwardMessageModel) call.args(ForwardMessageModel.class)[0];
                long uid = uid(call);
                Msg source = message(model.messageId, uid);
                Conv conv = member(model.toConversationId, uid);
                return deliver(im, conv, uid, source.type, 0, source.content, source.tag, source.extension);
            }
        });
        register(im, "IDLMessage/listMessages", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, Boolean.class, Long.class, Integer.class);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                boolean forward = Boolean.TRUE.equals(args[1]);
                long modified = args[2] == null ? Long.MAX_VALUE : (Long) args[2];
                int count = args[3] == null ? 0 : (Integer) args[3];
                Member member = conv.members.get(uid);
                List<MessageModel> models = new ArrayList<MessageModel>();
                synchronized (conv.messages) {
                    List<Msg> list = new ArrayList<Msg>(conv.messages);
                    if (!forward) {
                        Collections.reverse(list);
                    }
                    for (Msg msg : list) {
                        if (models.size() >= count) {
                            break;
                        }
                        boolean inRange = forward ? msg.createdAt > modified : msg.createdAt < modified;
                        if (inRange && msg.createdAt >= member.clearedAt && !member.deleted.contains(msg.mid)) {
                            models.add(messageModel(conv, msg, uid));
                        }
                    }
                }
                return models;
            }
        });
        register(im, "IDLMessage/getMessageById", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                Msg msg = message((Long) call.args(Long.class)[0], uid);
                return messageModel(sConvs.get(msg.cid), msg, uid);
            }
        });
        register(im, "IDLMessage/removes", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                for (Long mid : (List<Long>) call.args(LONGS)[0]) {
                    Msg msg = message(mid, uid);
                    sConvs.get(msg.cid).members.get(uid).deleted.add(mid);
                }
                return null;
            }
        });
        register(im, "IDLMessage/recallMessage", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                Msg msg = message((Long) call.args(Long.class)[0], uid);
                if (msg.sender != uid) {
                    throw new ImServer.RpcError(ERR_PARAM, "not the sender");
                }
                msg.recall = 1;
                msgInfo(im, msg, uid, null);
                return null;
            }
        });
        register(im, "IDLMessage/listMemberStatusByMessageId", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(LONGS, Long.class);
                long uid = uid(call);
                Msg msg = message((Long) args[1], uid);
                List<MemberMessageStatusModel> models = new ArrayList<MemberMessageStatusModel>();
                for (Long id : others(sConvs.get(msg.cid), msg.sender)) {
                    MemberMessageStatusModel model = new MemberMessageStatusModel();
                    model.openIdEx = openIdEx(id);
                    model.status = read(id, msg) ? 1 : 0;
                    model.reachStatus = 2;
                    models.add(model);
                }
                return models;
            }
        });
        register(im, "IDLConversation/getChildren", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                String cid = (String) call.args(String.class)[0];
                member(cid, uid);
                List<ConversationModel> models = new ArrayList<ConversationModel>();
                for (Conv conv : sConvs.values()) {
                    if (cid.equals(conv.parentId) && conv.members.containsKey(uid)) {
                        models.add(model(conv, uid));
                    }
                }
                return models;
            }
        });
        register(im, "IDLConversation/updateExtByKeys", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, MAP);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                Map<String, String> extension = new ConcurrentHashMap<String, String>();
                if (conv.extension != null) {
                    extension.putAll(conv.extension);
                }
                if (args[1] != null) {
                    extension.putAll((Map<String, String>) args[1]);
                }
                conv.extension = extension;
                notifyMembers(im, conv, uid);
                return null;
            }
        });
        register(im, "IDLConversation/updateMemberExtension", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, LONGS, MAP);
                long uid = uid(call);
                Conv conv = member(args[0], uid);
                for (Long id : (List<Long>) args[1]) {
                    // a member sets its own extension only
                    if (id != null && id == uid) {
                        conv.members.get(uid).extension = (Map<String, String>) args[2];
                    }
                }
                return null;
            }
        });
        register(im, "IDLConversation/quitSilent", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                Conv conv = member(call.args(String.class)[0], uid);
                group(conv);
                leave(conv, uid);
                return null;
            }
        });
        register(im, "IDLConversation/updateNotificationSound", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, String.class);
                long uid = uid(call);
                member(args[0], uid).members.get(uid).sound = (String) args[1];
                return null;
            }
        });
        register(im, "IDLConversation/updateStatus", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(STRINGS, Integer.class);
                long uid = uid(call);
                for (String cid : (List<String>) args[0]) {
                    Member member = member(cid, uid).members.get(uid);
                    // status 0 hides, as in the conversation model
                    member.hidden = args[1] != null && (Integer) args[1] == 0;
                    own(im, cid, uid, member);
                }
                return null;
            }
        });
        // the owner's settings
        for (final String field : new String[] {"Authority", "MemberLimit", "SuperGroup"}) {
            register(im, "IDLConversation/update" + field, new ImServer.RpcHandler() {
                @Override
                public Object handle(ImServer.Call call) throws Exception {
                    Object[] args = call.args(String.class, Integer.class);
                    long uid = uid(call);
                    Conv conv = owner(args[0], uid);
                    int value = args[1] == null ? 0 : (Integer) args[1];
                    if ("Authority".equals(field)) {
                        conv.authority = value;
                    } else if ("MemberLimit".equals(field)) {
                        conv.memberLimit = value;
                    } else {
                        conv.superGroup = value;
                    }
                    notifyMembers(im, conv, uid);
                    return null;
                }
            });
        }
        register(im, "IDLMessage/listUnreadMembers", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                long uid = uid(call);
                Msg msg = message((Long) call.args(Long.class)[0], uid);
                List<UnReadMemberModel> models = new ArrayList<UnReadMemberModel>();
                for (Long id : others(sConvs.get(msg.cid), msg.sender)) {
                    if (!read(id, msg)) {
                        UnReadMemberModel model = new UnReadMemberModel();
                        model.openIdEx = openIdEx(id);
                        model.status = 0;
                        models.add(model);
                    }
                }
                return models;
            }
        });
        register(im, "IDLMessage/updateMemberTag", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(LONGS, Long.class, Long.class);
                long uid = uid(call);
                Msg msg = message((Long) args[1], uid);
                Long tag = args[2] == null ? 0L : (Long) args[2];
                for (Long id : (List<Long>) args[0]) {
                    // a member tags messages for itself only
                    if (id != null && id == uid) {
                        sConvs.get(msg.cid).members.get(uid).tags.put(msg.mid, tag);
                        MessageTagNoticeModel notice = new MessageTagNoticeModel();
                        notice.conversationId = msg.cid;
                        notice.messageId = msg.mid;
                        notice.memberTag = tag;
                        im.push(String.valueOf(uid), "msgTag", notice);
                    }
                }
                return null;
            }
        });
        register(im, "IDLMessage/updateExtension", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(Long.class, MAP);
                long uid = uid(call);
                Msg msg = message((Long) args[0], uid);
                msg.extension = (Map<String, String>) args[1];
                msgInfo(im, msg, uid, msg.extension);
                return null;
            }
        });
        // Read receipts of a user without a client (see call); a client's go to ImServices.
        sHandlers.put("IDLMessageStatus/updateToRead", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                List<Long> ids = (List<Long>) call.args(LONGS)[0];
                Set<Long> read = sReaders.get(uid(call));
                if (read == null) {
                    read = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
                    sReaders.put(uid(call), read);
                }
                read.addAll(ids);
                return null;
            }
        });
        register(im, "Typing/send", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                TypingModel model = (TypingModel) call.args(TypingModel.class)[0];
                long uid = uid(call);
                Conv conv = member(model.conversationId, uid);
                DeliveryTypingModel delivery = new DeliveryTypingModel();
                delivery.typingModels = new ArrayList<TypingModel>();
                delivery.typingModels.add(model);
                for (Long id : others(conv, uid)) {
                    im.push(String.valueOf(id), "typing", delivery);
                }
                return null;
            }
        });
    }

    private static void register(ImServer im, String method, ImServer.RpcHandler handler) {
        sHandlers.put(method, handler);
        im.register(method, handler);
    }

    /**
     * Runs an operation as the user's client would call it (the second user of a test, who has no
     * client of its own); gives its answer.
     */
    public static Object call(long uid, String method, Object... args) throws Exception {
        Request request = Request.request("/r/" + method).header("dt", "p")
                .payload(CastFactory.getCast("p").cast(args, false)).build();
        return sHandlers.get(method).handle(new ImServer.Call(String.valueOf(uid), request));
    }

    private static long uid(ImServer.Call call) {
        return Long.parseLong(call.uid);
    }

    /** A server clock that never gives the same time twice. */
    private static long now() {
        while (true) {
            long last = sClock.get();
            long next = Math.max(System.currentTimeMillis(), last + 1);
            if (sClock.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    private static Conv conv(Object cid) throws ImServer.RpcError {
        Conv conv = cid == null ? null : sConvs.get(cid);
        if (conv == null) {
            throw new ImServer.RpcError(ERR_NO_CONVERSATION, "no conversation " + cid);
        }
        return conv;
    }

    private static Conv member(Object cid, long uid) throws ImServer.RpcError {
        Conv conv = conv(cid);
        if (!conv.members.containsKey(uid)) {
            throw new ImServer.RpcError(ERR_NOT_MEMBER, "not a member of " + cid);
        }
        return conv;
    }

    private static Conv owner(Object cid, long uid) throws ImServer.RpcError {
        Conv conv = member(cid, uid);
        if (conv.owner != uid) {
            throw new ImServer.RpcError(ERR_NOT_OWNER, "not the owner of " + cid);
        }
        return conv;
    }

    private static void group(Conv conv) throws ImServer.RpcError {
        if (conv.type == 1) {
            throw new ImServer.RpcError(ERR_PARAM, "not a group");
        }
    }

    private static Msg message(Long mid, long uid) throws ImServer.RpcError {
        Msg msg = mid == null ? null : sMessages.get(mid);
        if (msg == null) {
            throw new ImServer.RpcError(ERR_NO_MESSAGE, "no message " + mid);
        }
        member(msg.cid, uid);
        return msg;
    }

    /** The member leaves; the next member in joining order owns what the leaving owner did. */
    private static void leave(Conv conv, long uid) {
        conv.members.remove(uid);
        if (conv.owner == uid && !conv.members.isEmpty()) {
            conv.owner = conv.members.keySet().iterator().next();
        }
    }

    private static List<Long> others(Conv conv, long uid) {
        List<Long> ids = new ArrayList<Long>();
        synchronized (conv.members) {
            for (Long id : conv.members.keySet()) {
                if (id != uid) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static boolean read(long uid, Msg msg) {
        Set<Long> read = sReaders.get(uid);
        return ImServices.readMessages(String.valueOf(uid)).contains(msg.mid) || (read != null && read.contains(msg.mid));
    }

    private static OpenIdExModel openIdEx(long openId) {
        OpenIdExModel model = new OpenIdExModel();
        model.openId = openId;
        model.tag = 0L;
        return model;
    }

    private static Msg last(Conv conv, long uid) {
        Member member = conv.members.get(uid);
        synchronized (conv.messages) {
            for (int i = conv.messages.size() - 1; i >= 0; i--) {
                Msg msg = conv.messages.get(i);
                if (member == null || (msg.createdAt >= member.clearedAt && !member.deleted.contains(msg.mid))) {
                    return msg;
                }
            }
        }
        return null;
    }

    private static long lastModify(Conv conv, long uid) {
        Msg last = last(conv, uid);
        return last == null ? conv.createAt : last.createdAt;
    }

    /** A system message of an operation, when the client attached one. */
    private static void system(ImServer im, Conv conv, long uid, SendMessageModel model) throws Exception {
        if (model != null && model.content != null) {
            deliver(im, conv, uid, model.type, 1, model.content, model.tag, model.extension);
        }
    }

    /** Stores a new message and pushes it to the other members. */
    private static SendResultModel deliver(ImServer im, Conv conv, long uid, Integer type, Integer creatorType,
                                           ContentModel content, Long tag, Map<String, String> extension)
            throws Exception {
        Msg msg = new Msg();
        msg.mid = sNextMid.incrementAndGet();
        msg.cid = conv.cid;
        msg.sender = uid;
        msg.createdAt = now();
        msg.type = type;
        msg.creatorType = creatorType;
        msg.content = content;
        msg.tag = tag;
        msg.extension = extension;
        synchronized (conv.messages) {
            conv.messages.add(msg);
        }
        sMessages.put(msg.mid, msg);
        BaseMessageModel base = baseModel(msg);
        for (Long id : others(conv, uid)) {
            // a hidden conversation shows again with its new message
            conv.members.get(id).hidden = false;
            im.push(String.valueOf(id), "msg", base);
        }
        SendResultModel result = new SendResultModel();
        result.messageId = msg.mid;
        result.createdAt = msg.createdAt;
        result.model = new SenderMessageStatusModel();
        result.model.totalCount = conv.members.size();
        result.model.unReadCount = conv.members.size() - 1;
        return result;
    }

    private static BaseMessageModel baseModel(Msg msg) {
        BaseMessageModel base = new BaseMessageModel();
        base.messageId = msg.mid;
        base.conversationId = msg.cid;
        base.type = msg.type;
        base.creatorType = msg.creatorType;
        base.recallStatus = msg.recall;
        base.createdAt = msg.createdAt;
        base.openIdEx = openIdEx(msg.sender);
        base.content = msg.content;
        base.tag = msg.tag;
        base.extension = msg.extension;
        return base;
    }

    private static MessageModel messageModel(Conv conv, Msg msg, long uid) {
        MessageModel model = new MessageModel();
        model.baseMessage = baseModel(msg);
        Member member = conv.members.get(uid);
        model.baseMessage.memberTag = member == null ? null : member.tags.get(msg.mid);
        model.receiverMessageStatus = new ReceiverMessageStatusModel();
        model.receiverMessageStatus.readStatus = msg.sender == uid || read(uid, msg) ? 1 : 0;
        model.senderMessageStatus = new SenderMessageStatusModel();
        int unread = 0;
        for (Long id : others(conv, msg.sender)) {
            if (!read(id, msg)) {
                unread++;
            }
        }
        model.senderMessageStatus.unReadCount = unread;
        model.senderMessageStatus.totalCount = conv.members.size();
        return model;
    }

    private static ConversationModel model(Conv conv, long uid) {
        BaseConversationModel base = new BaseConversationModel();
        base.conversationId = conv.cid;
        base.type = conv.type;
        base.memberCount = conv.members.size();
        base.title = conv.title;
        base.icon = conv.icon;
        base.extension = conv.extension;
        base.createAt = conv.createAt;
        base.tag = conv.tag;
        base.ownerId = conv.owner;
        base.parentId = conv.parentId == null ? "0" : conv.parentId;
        base.nodeType = conv.nodeType;
        base.authority = conv.authority;
        base.memberLimit = conv.memberLimit;
        base.superGroup = conv.superGroup;
        Member member = conv.members.get(uid);
        base.notificationSound = member == null ? null : member.sound;
        base.memberExtension = member == null ? null : member.extension;
        base.notificationOff = member == null ? 0 : member.notificationOff;
        base.sort = member == null ? 0 : member.sort;
        base.status = member != null && member.hidden ? 0 : 1;
        ConversationModel model = new ConversationModel();
        model.baseConversation = base;
        Msg last = last(conv, uid);
        if (last != null) {
            model.lastMessages = new ArrayList<MessageModel>();
            model.lastMessages.add(messageModel(conv, last, uid));
        }
        return model;
    }

    private static ConversationNotificationModel notification(Conv conv) {
        ConversationNotificationModel model = new ConversationNotificationModel();
        model.conversationId = conv.cid;
        model.isKicked = false;
        model.isQuit = false;
        model.isDisband = conv.disbanded;
        model.title = conv.title;
        model.icon = conv.icon;
        model.memberCount = conv.members.size();
        model.tag = conv.tag;
        model.extension = conv.extension;
        model.authority = conv.authority;
        model.memberLimit = conv.memberLimit;
        model.superGroup = conv.superGroup;
        return model;
    }

    /** The message's recall status and the given extension to the other members ("msgInfo"). */
    private static void msgInfo(ImServer im, Msg msg, long uid, Map<String, String> extension) throws Exception {
        MessageNoticeModel notice = new MessageNoticeModel();
        notice.conversationId = msg.cid;
        notice.messageId = msg.mid;
        notice.recallStatus = msg.recall;
        notice.extension = extension;
        for (Long id : others(sConvs.get(msg.cid), uid)) {
            im.push(String.valueOf(id), "msgInfo", notice);
        }
    }

    /** The member's own settings of the conversation, to the member's connection ("conp"). */
    private static void own(ImServer im, String cid, long uid, Member member) throws Exception {
        ConversationPrivateModel model = new ConversationPrivateModel();
        model.conversationId = cid;
        model.sort = member.sort;
        model.notificationOff = member.notificationOff;
        model.hide = member.hidden;
        im.push(String.valueOf(uid), "conp", model);
    }

    /** The conversation's new state to the other members. */
    private static void notifyMembers(ImServer im, Conv conv, long uid) throws Exception {
        ConversationNotificationModel model = notification(conv);
        for (Long id : others(conv, uid)) {
            im.push(String.valueOf(id), "convex", model);
        }
    }

    /** The conversation's members, owner first. */
    public static List<Long> members(String cid) {
        Conv conv = sConvs.get(cid);
        List<Long> ids = new ArrayList<Long>();
        if (conv != null) {
            ids.add(conv.owner);
            ids.addAll(others(conv, conv.owner));
        }
        return ids;
    }

    /**
     * Sends a text on behalf of a user, as IDLSend/send does; returns the message id.
     */
    public static long sendText(ImServer im, long uid, String cid, String text) throws Exception {
        Conv conv = member(cid, uid);
        ContentModel content = new ContentModel();
        content.contentType = 1;
        content.textContent = new TextContentModel();
        content.textContent.text = text;
        return deliver(im, conv, uid, 0, 0, content, null, null).messageId;
    }

    /** The text of a stored message, or null. */
    public static String text(long mid) {
        Msg msg = sMessages.get(mid);
        return msg == null || msg.content == null || msg.content.textContent == null ? null
                : msg.content.textContent.text;
    }

    /** Whether the message is recalled. */
    public static boolean recalled(long mid) {
        Msg msg = sMessages.get(mid);
        return msg != null && msg.recall == 1;
    }

    /** Ids of the conversation's messages, oldest first. */
    public static List<Long> messageIds(String cid) {
        Conv conv = sConvs.get(cid);
        List<Long> ids = new ArrayList<Long>();
        if (conv != null) {
            synchronized (conv.messages) {
                for (Msg msg : conv.messages) {
                    ids.add(msg.mid);
                }
            }
        }
        return ids;
    }
}
