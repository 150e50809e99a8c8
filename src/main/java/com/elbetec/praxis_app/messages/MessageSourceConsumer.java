package com.elbetec.praxis_app.messages;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.messages.model.Message;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.functions.BiFunction;

import org.greenrobot.greendao.AbstractDao;

public final class MessageSourceConsumer implements BiFunction<XmlNode, Result, Result> {
    public final Result source;

    public MessageSourceConsumer(Result source) {
        this.source = source;
    }

    /**
     * Runs when the server has answered a confirmation (MessageSource.confirmRemotely): marks the
     * captured source's message confirmed, saves it, and returns the given target as a SUCCESS
     * that holds the answer under "root".
     */
    @Override
    public final Result apply(XmlNode root, Result confirmResult) {
        Message confirmedMessage = (Message) source.getAs("msg");
        AbstractDao<Message, ?> messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
        confirmedMessage.isConfirmed = true;
        messageDao.save(confirmedMessage);
        confirmResult.put("root", root);
        confirmResult.message = "ok";
        confirmResult.status = Result.ResultStatus.SUCCESS;
        return confirmResult;
    }
}
