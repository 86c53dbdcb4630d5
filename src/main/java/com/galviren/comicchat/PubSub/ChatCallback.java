/*
 * Runnable handler that carries one payload value, which PubSubBus.RaiseEvent sets just before
 * run, plus an error slot.
 */
package com.galviren.comicchat.PubSub;

public abstract class ChatCallback<T> implements Runnable
{
    private T Data;

    public void setData(T data)
    {
        this.Data = data;
    }

    public T getData()
    {
        return this.Data;
    }

    public Exception error = null;
}
