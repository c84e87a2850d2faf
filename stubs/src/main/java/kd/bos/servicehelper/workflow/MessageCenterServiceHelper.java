// Stand-in for the platform's message centre: sent messages are kept in this process as their receivers' messages.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static void sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
    }

    /** The messages a user has received, oldest first. */
    public static List<MessageInfo> messagesOf(long userId) {
        return SENT.stream().filter(m -> m.getUserIds().contains(userId)).collect(Collectors.toList());
    }
}
