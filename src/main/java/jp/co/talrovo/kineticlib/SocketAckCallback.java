package jp.co.talrovo.kineticlib;

/**
 * Forwards the server's ack reply to onSocketIOReceiveWithAck with the emitting task's ids and
 * event name.
 */
class SocketAckCallback implements a0.a_2 {
    final SocketEmitTask emitTask;

    SocketAckCallback(SocketEmitTask aEmitTask) {
        this.emitTask = aEmitTask;
    }

    @Override
    public void a(Object... args) {
        this.emitTask.engine.onSocketIOReceiveWithAck(
            this.emitTask.ackId,
            this.emitTask.eventName,
            this.emitTask.ints,
            this.emitTask.strings,
            args
        );
    }
}
