/*
 * Runs the client library end to end in one main method, against a server it starts itself, and
 * prints the outcome of each step. One Events object serves both connections and also collects the
 * play stream's status codes, so await can wait on either kind of event. The steps run strictly in
 * order: the recording has to be closed out on the server before the second connection plays it
 * back.
 */
package com.quanoria.uv.example;

import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.Events;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.Media;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.server.Red5Server;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The library at work against the test server: connect, call a server method, publish an FLV
 * file made by ffmpeg while the server records it, play the recording back into a new FLV file,
 * close.
 */
public final class Example {

    public static void main(final String[] args) throws Exception {
        Red5Server.start();
        final String url = Red5Server.url("rtmp", Red5Server.rtmpPort());

        // 1. connect
        final Events events = new Events();
        final NetConnection connection = new NetConnection();
        connection.addEventListener(events);
        connection.connect(url);
        // await blocks until the connection reports success and returns that code for printing.
        System.out.println("connect: " + events.await(INetConnection.CONNECT_SUCCESS));

        // 2. call a method of the server's application
        connection.call("describe", new Responder() {
            public void onResult(final Object result) {
                System.out.println("describe(\"example\", 21) returned " + result);
            }

            public void onStatus(final Map<String, Object> status) {
                System.out.println("describe failed: " + status);
            }
        }, "example", 21);

        // 4. publish an FLV file as camera and microphone, recorded by the server
        final File source = Media.flv("flv1", "nellymoser", 2);
        final INetStream publisher = connection.createNetStream();
        final Media.FileSource camera = new Media.FileSource();
        // One FileSource feeds both the video and the audio of the published stream.
        publisher.attachCamera(camera, 0);
        publisher.attachAudio(camera);
        publisher.publish("example", INetStream.RECORD);
        camera.play(source);
        // The 20-second bound keeps the example from hanging if the end of the file is never
        // signalled.
        camera.awaitEnd(20, TimeUnit.SECONDS);
        Thread.sleep(3500); // Red5 writes its recording every 3 s
        publisher.close();
        connection.close();
        System.out.println("published " + source);

        // 5. play the recording back into a new FLV file
        final File copy = File.createTempFile("example", ".flv");
        final FlvVideo video = new FlvVideo(copy.getPath());
        // Reusing events means the connection and the stream listener below report into one queue.
        final NetConnection player = Events.connect(null, events);
        final INetStream stream = player.createNetStream();
        stream.addEventListener(new INetStream.ListenerAdapter() {
            @Override
            public void onNetStatus(final INetStream netStream, final Map<String, Object> info) {
                // Only the status code is queued, since that is what await(PLAY_STOP) looks for.
                events.queue.add(info.get("code"));
            }
        });
        // Playback is written through the FlvVideo into copy.
        stream.play(video, "flv:example");
        events.await(INetStream.PLAY_STOP);
        stream.close();
        // Released after the stream closes and before copy.length() is read, so the printed size
        // is taken once FlvVideo is done with the file.
        video.release();
        player.close();
        System.out.println("played back into " + copy + " (" + copy.length() + " bytes)");
        // exit ends the process even if other threads are still running.
        System.exit(0);
    }

    private Example() {
    }
}
