/*
 * Two-method chat contract: sendMessage passes on a QBChatMessage and may fail when not connected,
 * and release may throw an XMPPException.
 */
package com.norvarix.thoddy.quickblox;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {

    void sendMessage(QBChatMessage qbChatMessage) throws XMPPException, SmackException.NotConnectedException;

    void release() throws XMPPException;
}
