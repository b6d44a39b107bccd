/*
 * Runnable that emitSocketIOEvent posts to the UI thread. It emits the event with an ack, and
 * keeps the socket id, ints and strings so that SocketAckCallback can return them with the
 * server's reply. If no socket exists when it runs, nothing is sent and no reply follows.
 */
package jp.co.talrovo.kineticlib;

class SocketEmitTask implements Runnable {
    final KineticEngine engine;
    final String eventName;
    final Object[] args;
    final int socketId;
    final int[] ints;
    final String[] strings;

    SocketEmitTask(
        KineticEngine aEngine,
        String aEventName,
        Object[] aArgs,
        int aSocketId,
        int[] aInts,
        String[] aStrings
    ) {
        this.engine = aEngine;
        this.eventName = aEventName;
        this.args = aArgs;
        this.socketId = aSocketId;
        this.ints = aInts;
        this.strings = aStrings;
    }

    @Override
    public void run() {
        if (this.engine.socket != null) {
            this.engine.socket.emit(
                this.eventName,
                this.args,
                new SocketAckCallback(this)
            );
        }
    }
}
