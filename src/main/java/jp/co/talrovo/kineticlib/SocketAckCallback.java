/*
 * Ack attached to an emit made by SocketEmitTask. The server's reply goes to
 * onSocketIOReceiveWithAck together with that emit's socket id, event name, ints and strings.
 */
package jp.co.talrovo.kineticlib;

import io.socket.client.Ack;

class SocketAckCallback implements Ack {
    final SocketEmitTask emitTask;

    SocketAckCallback(SocketEmitTask aEmitTask) {
        this.emitTask = aEmitTask;
    }

    @Override
    public void call(Object... args) {
        this.emitTask.engine.onSocketIOReceiveWithAck(
            this.emitTask.socketId,
            this.emitTask.eventName,
            this.emitTask.ints,
            this.emitTask.strings,
            args
        );
    }
}
