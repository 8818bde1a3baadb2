/*
 * Holds one protocol message and converts it to and from its wire form; toBytes and read mirror
 * each other, so written bytes read back with the same msgId, seq and data.
 */
package com.cocos.push.service;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * 推送协议包：命令号、序号、包体长度、包体（UTF-8 JSON）。
 * 线上格式为三个大端 int（命令号、序号、包体长度）后接包体字节。
 */
public class PushPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int msgId;

    private final String data;

    /**
     * Not set by the constructor, so it is 0 until setSeq is called, and toBytes writes whatever
     * it holds.
     */
    private int seq;

    public PushPackage(int msgId, String data) {
        this.msgId = msgId;
        this.data = data;
    }

    public int getMsgId() {
        return msgId;
    }

    public String getData() {
        return data;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public byte[] toBytes() {
        // Null data is written as an empty body, which read returns as an empty string, not null.
        byte[] body = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        // Sized for the 12 header bytes plus the body: data "{}" gives a 2-byte body, a length
        // field of 2 and 14 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(12 + body.length);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(msgId);
            out.writeInt(seq);
            out.writeInt(body.length);
            out.write(body);
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    /** 从流中读出一个包；流结束时抛出 EOFException。 */
    public static PushPackage read(DataInputStream in) throws IOException {
        int msgId = in.readInt();
        int seq = in.readInt();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        PushPackage pack = new PushPackage(msgId, new String(body, StandardCharsets.UTF_8));
        pack.setSeq(seq);
        return pack;
    }
}
