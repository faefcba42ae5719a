/*
 * Wraps a WebRTC peer connection that receives remote video and answers a remote offer. Each
 * public call queues its work on one single-thread executor, and the WebRTC observer callbacks hop
 * onto the same executor, so connection state changes in queue order. The usual sequence is
 * initialize, createPeerConnectionWithSink, setRemoteDescription, createAnswer and
 * addRemoteIceCandidate. The answer from createAnswer comes back through SdpObserverImpl, is set
 * as the local description, and is reported through onLocalDescription once setting succeeds. ICE
 * candidates and connection changes go out through PeerConnectionEvents, and close disposes
 * everything and reports onClosed.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.core.Logger;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

class PeerConnectionClient
{
    /**
     * Callbacks to the owner; most run on the executor thread, but onError is called directly from
     * the thread WebRTC uses for SdpObserver callbacks.
     */
    public interface PeerConnectionEvents
    {
        /**
         * Отправляем ICE-кандидата наружу
         */
        void onIceCandidate(final IceCandidate candidate);

        /**
         * ICE-соединение установлено
         */
        void onConnected();

        /**
         * Ошибка создания или установки SDP
         */
        void onError(final String description);

        /**
         * Подключение отвалилось
         */
        void onIceDisconnected();

        /**
         * Peer connection закрыт
         */
        void onClosed();

        /**
         * Receives the answer SDP stored in onCreateSuccess, and only after setLocalDescription
         * has succeeded, so it can be passed to the remote side.
         */
        void onLocalDescription(final SessionDescription sdp);
    }

    /**
     * Наблюдаем за каналом
     */
    private class PeerConnectionObserver implements PeerConnection.Observer
    {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState)
        {
            Logger.debug("PeerConnectionClient", "SignalingState: "+newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState)
        {
            Logger.debug("PeerConnectionClient", "onIceConnectionChange: "+newState.name());
            try
            {
                // Hopping to the executor keeps event delivery on the thread that also owns
                // peerConnection and videoTrack.
                executor.execute(() -> handleIceConnectionState(newState));
            }
            catch(Exception e)
            {
                Logger.exception("PeerConnectionClient", "Failed onIceConnectionChange: ", e);
                // A failure to queue is logged and rethrown to the WebRTC callback thread.
                throw e;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving)
        {
            Logger.debug("PeerConnectionClient", "IceConnectionReceiving changed to "+receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState)
        {
            Logger.debug("PeerConnectionClient", "IceGatheringState: "+newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate)
        {
            Logger.debug("PeerConnectionClient", "onIceCandidate");
            // Candidates are forwarded one at a time as they are gathered; with GATHER_CONTINUALLY
            // more can arrive after the connection is up.
            executor.execute(() -> handleIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates){
            Logger.debug("PeerConnectionClient", "onIceCandidatesRemoved");
        }

        @Override
        public void onAddStream(final MediaStream stream)
        {
            Logger.debug("PeerConnectionClient", "onAddStream");
            // The stream is handled on the executor, where remoteSink and peerConnection are read
            // in queue order.
            executor.execute(() -> handleAddStream(stream));
        }

        @Override
        public void onRemoveStream(final MediaStream stream)
        {
            Logger.debug("PeerConnectionClient", "onRemoveStream");
            executor.execute(() -> handleRemoveStream());
        }

        @Override
        public void onDataChannel(final DataChannel dc)
        {
            Logger.debug("PeerConnectionClient", "onDataChannel");
        }

        @Override
        public void onRenegotiationNeeded(){
            Logger.debug("PeerConnectionClient", "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams)
        {
            Logger.debug("PeerConnectionClient", "onAddTrack");
        }

        private void handleIceCandidate(final IceCandidate candidate)
        {
            events.onIceCandidate(candidate);
        }

        private void handleIceConnectionState(PeerConnection.IceConnectionState newState)
        {
            // Only CONNECTED and DISCONNECTED reach the events; FAILED is logged, and every other
            // state is ignored.
            switch(newState)
            {
                case FAILED:
                    Logger.debug("PeerConnectionClient", "ICE connection failed.");
                    break;
                case DISCONNECTED:
                    events.onIceDisconnected();
                    break;
                case CONNECTED:
                    events.onConnected();
                    break;
                default:
                    break;
            }
        }

        private void handleAddStream(MediaStream stream)
        {
            // A stream arriving after closeInternal has nulled peerConnection is ignored.
            if(peerConnection == null)
                return;
            // A stream with more than one audio or video track is rejected; a stream with no video
            // track leaves videoTrack unchanged.
            if(stream.audioTracks.size()>1 || stream.videoTracks.size()>1)
            {
                Logger.debug("PeerConnectionClient", "onAddStream error: "+stream);
                return;
            }
            if(stream.videoTracks.size()==1)
            {
                Logger.debug("PeerConnectionClient", "onAddStream video tracks");
                // The remote track is attached to whatever remoteSink holds at this moment;
                // swapVideoSink later moves it between sinks.
                videoTrack = stream.videoTracks.get(0);
                videoTrack.setEnabled(true);
                videoTrack.addSink(remoteSink);
            }
        }

        private void handleRemoveStream()
        {
            // Only the reference is dropped; afterwards swapVideoSink returns early because
            // videoTrack is null.
            videoTrack = null;
        }
    }

    /**
     * Наблюдаем за созданием и установкой SDP
     */
    private class SdpObserverImpl implements SdpObserver
    {
        @Override
        public void onCreateSuccess(SessionDescription origSdp)
        {
            Logger.debug("PeerConnectionClient", "onCreateSuccess");
            // Only the first created description is kept; localDescription is reset only by
            // initialize, so a second createAnswer in the same session ends here.
            if(localDescription!=null)
            {
                Logger.error("PeerConnectionClient", "SDP already created");
                return;
            }
            String sdpDescription = origSdp.description;
            // A new SessionDescription with the same type and text as the one WebRTC produced.
            final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
            localDescription = sdp;
            // setLocalDescription is issued on the executor with this same observer, so its result
            // comes back through onSetSuccess or onSetFailure.
            executor.execute(() -> handleLocalSdp(sdp));
        }

        @Override
        public void onSetSuccess(){
            Logger.debug("PeerConnectionClient", "onSetSuccess");
            // onSetSuccess fires for both the remote and the local description; handleSetSuccess
            // tells them apart by whether the connection already has a local description.
            executor.execute(() -> handleSetSuccess());
        }

        @Override
        public void onCreateFailure(String error)
        {
            Logger.error("PeerConnectionClient", "Error creating: "+error);
            // Called on the WebRTC callback thread, not on the executor.
            events.onError(error);
        }

        @Override
        public void onSetFailure(String error)
        {
            Logger.error("PeerConnectionClient", "Error setting: "+error);
            events.onError(error);
        }

        private void handleSetSuccess()
        {
            // The connection may already be closed by the time the queued success runs.
            if(peerConnection==null)
            {
                Logger.debug("PeerConnectionClient", "onSetSuccess peerconnection null");
                return;
            }
            // если локальное описание уже установлено, отдаём его наружу
            if(peerConnection.getLocalDescription()!=null)
            {
                Logger.debug("PeerConnectionClient", "Local SDP set successfully");
                // Reports the stored copy from onCreateSuccess rather than the value returned by
                // getLocalDescription.
                events.onLocalDescription(localDescription);
            }
            else
                Logger.debug("PeerConnectionClient", "Remote SDP set successfully");
        }

        private void handleLocalSdp(final SessionDescription sdp)
        {
            if(peerConnection!=null)
            {
                Logger.debug("PeerConnectionClient", "Set local SDP from " + sdp.type);
                // Passing sdpObserver again routes the outcome back into onSetSuccess.
                peerConnection.setLocalDescription(sdpObserver, sdp);
            }
        }
    }

    /**
     * Must run only inside an executor task, because it writes peerConnectionFactory.
     */
    private void createFactoryOnExecutor(Context appContext, EglBase.Context eglBase)
    {
        createFactory(appContext, eglBase);
    }

    /**
     * Fields are reset and the factory is created on the executor, after any close queued before.
     */
    void initialize(Context appContext, EglBase.Context eglBase, PeerConnectionEvents events)
    {
        executor.execute(() ->
        {
            // The events reference is replaced here and cleared by closeInternal, so callbacks
            // between a close and the next initialize have no receiver.
            this.events = events;

            // reset всех
            peerConnectionFactory = null;
            // Fields are dropped without dispose; closeInternal is the only place that disposes
            // the factory and connection.
            peerConnection = null;
            localDescription = null;
            videoTrack = null;

            createFactoryOnExecutor(appContext, eglBase);
        });
    }

    boolean hasPeerConnection()
    {
        // Reads from the caller's thread a field written on the executor, so the result reflects
        // only tasks the executor has already run.
        return peerConnection!=null;
    }

    /**
     * Создать peer connection с приёмником видео, если фабрика уже создана
     */
    void createPeerConnectionWithSink(VideoSink videoSink)
    {
        // Written on the caller's thread before queueing, so handleAddStream later attaches the
        // incoming video track to this sink.
        remoteSink = videoSink;
        // The factory is checked on the executor, after the createFactory that initialize queued.
        executor.execute(() ->
        {
            if(peerConnectionFactory==null)
            {
                Logger.error("PeerConnectionClient", "Creating peer connection without initializing factory");
                return;
            }

            // Builds fresh SDP constraints and then the connection; if either throws, the
            // exception ends this executor task.
            createPeerConnectionInternal();
        });
    }

    void addRemoteIceCandidate(final IceCandidate iceCandidate)
    {
        Logger.debug("PeerConnectionClient", "addRemoteIceCandidate");
        // Candidates that arrive before the connection exists are dropped by
        // addIceCandidateInternal, not buffered.
        executor.execute(() -> addIceCandidateInternal(iceCandidate));
    }

    void setRemoteDescription(final SessionDescription sdp)
    {
        Logger.debug("PeerConnectionClient", "setRemoteDescription");
        // The copy and the actual set happen on the executor, after any connection creation queued
        // earlier.
        executor.execute(() -> setRemoteDescriptionInternal(sdp));
    }

    /**
     * Закрыть peer connection
     */
    public void close()
    {
        // Queued behind pending work; afterwards the factory is null, so initialize has to run
        // again before createPeerConnectionWithSink can create a connection.
        executor.execute(this::closeInternal);        
    }

    void createAnswer()
    {
        // Queued after any earlier setRemoteDescription, so the remote offer is handed to WebRTC
        // before the answer is requested.
        executor.execute(this::createAnswerInternal);
    }

    void setRemoteSink(VideoSink sink)
    {
        // The old sink is captured on the caller's thread. Example: with sink A current,
        // setRemoteSink(B) queues a swap that removes A from the track and adds B.
        VideoSink oldSink = remoteSink;
        remoteSink = sink;
        executor.execute(() -> swapVideoSink(oldSink, sink));
    }

    private void createPeerConnectionInternal()
    {
        try
        {
            // sdpConstraints has to exist before createAnswerInternal passes it to createAnswer.
            createMediaConstraints();
            createPeerConnection();
        }
        catch(Exception e)
        {
            Logger.exception("PeerConnectionClient", "Failed to create peer connection: ", e);
            // Rethrown so the failure also ends the executor task instead of being hidden.
            throw e;
        }
    }

    /**
     * сохраняем ice в peerConnection
     */
    private void addIceCandidateInternal(IceCandidate candidate)
    {
        // A candidate that comes in with no connection is silently dropped.
        if(peerConnection!=null)
            peerConnection.addIceCandidate(candidate);
    }

    private void createAnswerInternal()
    {
        if(peerConnection!=null)
        {
            Logger.debug("PeerConnectionClient", "Creating ANSWER");
            // The answer arrives asynchronously in sdpObserver.onCreateSuccess.
            peerConnection.createAnswer(sdpObserver, sdpConstraints);
        }
    }

    /**
     * Обрабатываем удаленный сдп
     */
    private void setRemoteDescriptionInternal(final SessionDescription sdp)
    {
        if(peerConnection==null)
        {
            Logger.debug("PeerConnectionClient", "setRemoteDescription peerconnection null");
            return;
        }
        Logger.debug("PeerConnectionClient", "setRemoteDescription execute");
        // A copy with the same type and text is what WebRTC receives.
        SessionDescription remoteSdp = new SessionDescription(sdp.type, sdp.description);
        peerConnection.setRemoteDescription(sdpObserver, remoteSdp);
    }

    private void swapVideoSink(VideoSink oldSink, VideoSink newSink)
    {
        // With no connection or no track there is nothing to move; remoteSink already holds the
        // new sink for a later handleAddStream.
        if(peerConnection==null || videoTrack==null)
            return;
        
        // Either sink may be null, meaning only add or only remove.
        if(oldSink!=null)
            videoTrack.removeSink(oldSink);
        if(newSink!=null)
            videoTrack.addSink(newSink);
    }

    /**
     * Закрываем peer connection и освобождаем ресурсы
     */
    private void closeInternal()
    {
        try
        {
            Logger.debug("PeerConnectionClient", "Closing peer connection");
            // The connection is disposed before the factory that created it, and each field is
            // nulled so a repeated close skips it.
            if(peerConnection!=null)
            {
                peerConnection.dispose();
                peerConnection = null;
            }

            Logger.debug("PeerConnectionClient", "Closing video source");
            if(videoSource!=null)
            {
                videoSource.dispose();
                videoSource = null;
            }

            Logger.debug("PeerConnectionClient", "Closing peer connection factory");
            // The factory is disposed last, after the objects created from it.
            if(peerConnectionFactory!=null)
            {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            Logger.debug("PeerConnectionClient", "Closing peer connection done");
            if(events != null)
            {
                // onClosed is delivered once per initialize, because events is cleared right
                // after.
                events.onClosed();
                events = null;
            }
        }
        catch(Exception e)
        {
            Logger.exception("PeerConnectionClient", "Failed to close: ", e);
            throw e;
        }
    }

    /**
     * Создаем media constraints
     */
    private void createMediaConstraints()
    {
        // Constraints used only by createAnswer: they request audio and video from the remote side
        // and enable DTLS-SRTP key agreement.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        // Optional constraints are hints that WebRTC may ignore.
        sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
    }

    private void createFactory(Context appContext, EglBase.Context eglBase)
    {
        // The global WebRTC initialization runs again on every initialize call, before each new
        // factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // A mask of 0 ignores no network adapter type, so every interface can provide candidates.
        options.networkIgnoreMask = 0;
        options.disableEncryption = false;
        options.disableNetworkMonitor=false;
        // The two booleans enable the Intel VP8 encoder and the H.264 high profile in WebRTC's
        // default encoder factory; both factories share the given EGL context.
        final DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBase, true, true);
        final DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBase);
        peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).setOptions(options).createPeerConnectionFactory();
        Logger.debug("PeerConnectionClient", "Peer connection factory created");
    }

    private void createPeerConnection()
    {
        if(peerConnectionFactory==null)
        {
            Logger.error("PeerConnectionClient", "Peerconnection factory is not created");
            return;
        }
        Logger.debug("PeerConnectionClient", "Creating peer connection");

        // No STUN or TURN servers are configured, so candidates come only from the device's own
        // interfaces.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are off; MAXBUNDLE with RTCP mux REQUIRE carries all media and RTCP over
        // one transport.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Continual gathering keeps producing candidates on network changes, each reported through
        // onIceCandidate.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.enableDtlsSrtp = Boolean.TRUE;
        // A null result leaves peerConnection null, so the later queued calls do nothing.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, iceObserver);
        if(peerConnection!=null)
            Logger.debug("PeerConnectionClient", "Peer connection created");
        else
            Logger.debug("PeerConnectionClient", "Peer connection creation failed");
    }

    /**
     * The single thread serializes every internal step; the observer callbacks queue onto it as
     * well.
     */
    private final ScheduledExecutorService executor;

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private final PeerConnectionObserver iceObserver = new PeerConnectionObserver();
    private final SdpObserverImpl sdpObserver = new SdpObserverImpl();
    private MediaConstraints sdpConstraints;
    /**
     * Set once per session by onCreateSuccess and cleared only by initialize.
     */
    private SessionDescription localDescription;    // наш sdp
    /**
     * Written on the caller's thread and read on the executor.
     */
    private VideoSink remoteSink;
    private VideoSource videoSource;                // видео источник
    private VideoTrack videoTrack;

    /**
     * Set by initialize and cleared by closeInternal.
     */
    private PeerConnectionEvents events;

    {
        executor = Executors.newSingleThreadScheduledExecutor();
    }
}
