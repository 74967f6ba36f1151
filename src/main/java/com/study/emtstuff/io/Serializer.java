/*
 * Contract for turning raw bytes into data that callers read back afterwards.
 */
package com.study.emtstuff.io;

public interface Serializer {

    <T> T getData();

    void decode(byte[] data);
}
