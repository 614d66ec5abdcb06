package com.peldato.dsr.mobiletoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.peldato.dsr.client.IOperator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {

    /**
     * Microphone replacement: 0.3 s silence, 0.6 s of a loud tone, then silence, in real time at the
     * sampling rate it is opened with.
     */
    public static class ToneSource implements AmiAudioRecordIf {
        private int _position = 0;
        private final int _samplingRate;

        public ToneSource(int samplingRate) {
            _samplingRate = samplingRate;
        }

        public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
            for (int i = 0; i < sizeInBytes; i += 2, _position++) {
                boolean tone = _position >= _samplingRate * 3 / 10 && _position < _samplingRate * 9 / 10;
                short v = (short) (tone ? 12000 * Math.sin(_position * 2 * Math.PI * 440 / _samplingRate) : 0);
                audioData[offsetInBytes + i] = (byte) v;
                audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
            }
            try {
                Thread.sleep(sizeInBytes * 500L / _samplingRate);
            } catch (InterruptedException e) {
                return -1;
            }
            return sizeInBytes;
        }

        public void release() {}
        public void startRecording() {}
        public void stop() {}
        public int getRecordingState() { return 3; }
        public void setRecordPositionUpdateListener() {}
        public void setPositionNotificationPeriod() {}
        public int getMinBufferSize() { return _samplingRate / 5; }
    }

    private final LinkedBlockingQueue<List<Object>> _events = new LinkedBlockingQueue<>();
    private List<Object> _lastUpdate;

    /** Waits up to 10 s for the named listener callback and returns its name and arguments. */
    private List<Object> await(String name) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (List<Object> e; (e = _events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (e.get(0).equals("resultUpdate")) _lastUpdate = e;
            if (e.get(0).equals(name)) return e;
        }
        throw new AssertionError(name + " never came");
    }

    /** A controller on the given server with a tone as the microphone, not yet set up. */
    private AmiAgencyViewController controller(String dsrServer) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        AmiAgencyViewController controller = new AmiAgencyViewController(RuntimeEnvironment.getApplication());
        controller.setServers(new String[] {dsrServer}, new String[] {""}, 0);
        controller.setAudioRecordClass(ToneSource.class.getName());
        controller.setListener((AmiAgencyViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AmiAgencyViewListener.class}, (proxy, method, args) -> {
                    Object[] all = args == null ? new Object[0] : args;
                    Object[] event = Arrays.copyOf(new Object[] {method.getName()}, all.length + 1);
                    System.arraycopy(all, 0, event, 1, all.length);
                    _events.add(Arrays.asList(event));
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        return controller;
    }

    private AmiAgencyViewController session(String dsrServer) {
        AmiAgencyViewController controller = controller(dsrServer);
        controller.setupPeldaTo("a-general", null);
        resume(controller);
        return controller;
    }

    private static void resume(AmiAgencyViewController controller) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("threshold", "3000");
        properties.put("preTime", "100");
        properties.put("postTime", "300");
        controller.resumePeldaTo(null, properties, 0);
    }

    @Before
    public void resetParser() {
        AmiResultParser.mMaxCandidate = 1;
        AmiResultParser.mDetailResult = false;
    }

    @Test
    public void spokenUtteranceIsRecognisedAndAccepted() throws Exception {
        System.setProperty("amidsrc.results", "今日:キョー|は:ワ|<->:x|晴れ:ハレ\ttag\tlog\tpower\tterminal\t");
        AmiAgencyViewController controller = session("dsr.example:9000");
        await("resultCreated");
        List<Object> accepted = await("handleResultAccepted");
        assertEquals("terminal", controller.getCurrentTerminalId());
        controller.pausePeldaTo();
        assertEquals(Arrays.asList("今日|は|晴れ|"), _lastUpdate.get(2));
        assertEquals("今日:キョー|は:ワ|<->:x|晴れ:ハレ", accepted.get(2));
        assertEquals("power", accepted.get(3));
        HashMap<?, ?> segment = (HashMap<?, ?>) accepted.get(6);
        assertEquals(200, segment.get("s"));
        assertEquals(1200, segment.get("e"));
    }

    @Test
    public void configuredSamplingRateIsRecordedAndSegmented() throws Exception {
        AmiAgencyViewController controller = controller("dsr.example:9000");
        controller.setSamplingRate(8000, 0);
        controller.setupPeldaTo("a-general", null);
        resume(controller);
        HashMap<?, ?> segment = (HashMap<?, ?>) await("handleResultAccepted").get(6);
        controller.pausePeldaTo();
        assertEquals(200, segment.get("s"));
        assertEquals(1200, segment.get("e"));
    }

    @Test
    public void pausedSessionResumesWithoutANewSetup() throws Exception {
        System.setProperty("amidsrc.results", "一回目\t\t\t\t\t\n二回目\t\t\t\t\t");
        AmiAgencyViewController controller = session("dsr.example:9000");
        assertEquals("一回目", await("handleResultAccepted").get(2));
        controller.pausePeldaTo();
        resume(controller);
        assertEquals("二回目", await("handleResultAccepted").get(2));
        controller.pausePeldaTo();
    }

    @Test
    public void pauseReturnsWhenTheRecorderCouldNotStart() throws Exception {
        AmiAgencyViewController controller = controller("dsr.example:9000");
        controller.setAudioRecordClass("no.such.Recorder");
        controller.setupPeldaTo("a-general", null);
        resume(controller);
        await("audioError");
        Thread pause = new Thread(controller::pausePeldaTo);
        pause.setDaemon(true);
        pause.start();
        pause.join(10000);
        assertFalse(pause.isAlive());
    }

    @Test
    public void streamReaderReturnsTheBytesItRead() {
        AmiAdcReader reader = new AmiAdcReader(new ByteArrayInputStream(new byte[1000]));
        assertEquals(1000, reader.read(new byte[2560], 0, 2560));
    }

    @Test
    public void proxyIsClearedByAnEmptyNameAndKeptWithoutAPort() {
        AmiAgencyViewController controller = new AmiAgencyViewController(RuntimeEnvironment.getApplication());
        controller.setServers(new String[] {"dsr.example:9000"}, new String[] {""}, 0);
        controller.setProxyServerName("proxy.example");
        IOperator operator = controller.allocOperator();
        assertEquals("proxy.example", operator.getProperty("Connector.ProxyServerName"));
        operator.release();
        controller.setProxyServerName("");
        operator = controller.allocOperator();
        assertEquals("", operator.getProperty("Connector.ProxyServerName"));
        operator.release();
    }

    @Test
    public void reconnectedContainerReportsItsNewSessionId() {
        OperatorContainer container = new OperatorContainer();
        assertEquals("", container.getSessionId());
        container.setOperator(IOperator.createOperator());
        container.setProperty("Connector.DSRServerName", "dsr.example:9000");
        container.connect("-a-general");
        String first = container.getSessionId();
        assertEquals(container.getProperty("Session.SessionId"), first);
        container.disconnect();
        container.connect("-a-general");
        assertEquals(container.getProperty("Session.SessionId"), container.getSessionId());
        assertNotEquals(first, container.getSessionId());
        container.release();
    }

    @Test
    public void replacedOperatorNoLongerReachesTheContainer() {
        OperatorContainer container = new OperatorContainer();
        container.setListener((OperatorContainer.OperatorContainerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OperatorContainer.OperatorContainerListener.class}, (proxy, method, args) -> {
                    _events.add(Arrays.asList(method.getName()));
                    return null;
                }));
        IOperator replaced = IOperator.createOperator();
        container.setOperator(replaced);
        container.setOperator(IOperator.createOperator());
        replaced.setProperty("Connector.DSRServerName", "dsr.example:9000");
        replaced.connect("-a-general");
        assertTrue(_events.isEmpty());
        replaced.release();
        container.release();
    }

    @Test
    public void segmenterModelsAreCopiedPastABadEntryAndLeaveNoPartialFile() {
        Context context = RuntimeEnvironment.getApplication();
        SparseArray<String> models = new SparseArray<>();
        models.put(0, "bad.gmm:x");
        models.put(1, "missing.gmm:" + 0x7f10ffff);
        models.put(2, "start.gmm:" + R.raw.pico_start);
        SegmenterManager manager = new SegmenterManager(context, "model");
        manager.setSegmenterModels(models);
        manager.copySegmenterResources();
        File start = new File(context.getFilesDir(), "segmenter/start.gmm");
        assertEquals(start.getPath(), models.get(2));
        assertTrue(start.length() > 0);
        assertFalse(new File(context.getFilesDir(), "segmenter/missing.gmm").exists());
    }

    @Test
    public void unreachableServerEndsInCancel() throws Exception {
        AmiAgencyViewController controller = session("fail.example:9000");
        assertEquals(41, await("statusChanged").get(1));
        await("resultCanceled");
        controller.pausePeldaTo();
        assertFalse(_events.stream().anyMatch(e -> e.get(0).toString().startsWith("result")));
    }

    @Test
    public void parserKeepsWordsDropsFillersAndSplitsCandidates() {
        String raw = "今日 京|は|New_York|<->|一\u0002壱:x|です";
        assertEquals("今日|は|New York|<->|一|です|", AmiResultParser.makeResultString(AmiResultParser.parseString(raw)));
        AmiResultParser.mMaxCandidate = Integer.MAX_VALUE;
        assertEquals("今日\u0001京|は|New_York|<->|一\u0001壱|です|",
                AmiResultParser.makeResultString(AmiResultParser.parseString(raw)));
        AmiResultParser.mDetailResult = true;
        assertEquals("今日:キョー|晴れ:ハレ|", AmiResultParser.makeResultString(AmiResultParser.parseString("今日:キョー|<->:x|晴れ:ハレ")));

        List<Float> scores = new java.util.ArrayList<>();
        List<List<List<String>>> nBest = AmiResultParser.parseNBestString("\u0002今日|は\u00020.95\u0002a\u0002京|は\u00020.50\u0002b", scores);
        assertEquals("[[[今日], [は]], [[京], [は]]]", nBest.toString());
        assertEquals(Arrays.asList(0.95f, 0.5f), scores);
        assertEquals("漢字a b", AmiResultParser.removeSpaces(" 漢 字 a b "));
    }

    @Test
    public void registeredWordsEncodeSeparatorsAndDecodeBack() {
        String written = "New York_2|＿";
        String encoded = AmiRegwordEncode.encodeWritten(written);
        assertEquals("New_York＿2%7c%5F", encoded);
        assertEquals(written, AmiRegwordEncode.decodeWritten(encoded));
        assertTrue(encoded.indexOf(' ') < 0);
    }
}
