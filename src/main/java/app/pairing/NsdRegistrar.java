/*
 * Serializes NSD service registration so only one register or unregister call to NsdManager is in
 * flight at a time. Public calls enqueue a request and run processQueue. The four-value state
 * decides what happens next. Each NsdManager callback is posted to the main looper, where it
 * updates the state and resumes the queue. For example, register(A) while IDLE moves to
 * REGISTERING. register(B) then waits in the queue. Once A is registered, B triggers an
 * unregister. When that finishes the state is IDLE again, and B is registered.
 */
package app.pairing;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import app.core.Logger;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

public class NsdRegistrar {
    private final NsdManager nsdManager;
    /**
     * A single listener instance serves both registration and unregistration, since
     * unregisterService identifies the service by this listener.
     */
    private final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        private void handleUnregistered() {
            NsdRegistrar.this.setState(RegistrationState.IDLE);
            NsdRegistrar.this.processQueue();
        }

        private void handleRegistrationFailed() {
            NsdRegistrar.this.setState(RegistrationState.IDLE);
            NsdRegistrar.this.processQueue();
        }

        private void handleUnregistrationFailed() {
            // After a failed unregistration the state returns to REGISTERED without resuming the
            // queue, so pending requests wait for the next register() or unregister() call.
            NsdRegistrar.this.setState(RegistrationState.REGISTERED);
        }

        private void handleRegistered() {
            NsdRegistrar.this.setState(RegistrationState.REGISTERED);
            NsdRegistrar.this.processQueue();
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.log("NsdClientHelper", "onRegistrationFailed(" + serviceInfo + ", " + errorCode + ")");
            // Posting to mainHandler runs the state change and queue processing on the main looper
            // thread.
            NsdRegistrar.this.mainHandler.post(() -> {
                this.handleRegistrationFailed();
            });
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            Logger.log("NsdClientHelper", "onServiceRegistered(" + serviceInfo + ")");
            NsdRegistrar.this.mainHandler.post(() -> {
                this.handleRegistered();
            });
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            Logger.log("NsdClientHelper", "onServiceUnregistered(" + serviceInfo + ")");
            NsdRegistrar.this.mainHandler.post(() -> {
                this.handleUnregistered();
            });
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.log("NsdClientHelper", "onUnregistrationFailed(" + serviceInfo + ", " + errorCode + ")");
            NsdRegistrar.this.mainHandler.post(() -> {
                this.handleUnregistrationFailed();
            });
        }
    };
    /**
     * Pending requests, handled first in, first out, one at a time.
     */
    private final Queue<Request> requestQueue;
    private RegistrationState state;
    private final Handler mainHandler;

    public NsdRegistrar(Context context) {
        this.state = RegistrationState.IDLE;
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.requestQueue = new LinkedList<>();
        this.mainHandler = new Handler(context.getMainLooper());
    }

    private void processQueue() {
        // While IDLE, UNREGISTER requests are dropped because nothing is registered. The first
        // REGISTER starts registration and returns, leaving later requests queued until its
        // callback arrives.
        if (RegistrationState.IDLE.equals(this.state)) {
            NsdServiceInfo info;
            while (!this.requestQueue.isEmpty()) {
                NsdRegistrar.Request request = this.requestQueue.remove();
                switch (request.type) {
                    case REGISTER:
                        Logger.log("NsdClientHelper", this.state + ", " + request.type + " -> register");
                        info = request.info;
                        Objects.requireNonNull(info);
                        this.registerService(info);
                        return;
                    case UNREGISTER:
                        Logger.log("NsdClientHelper", this.state + ", " + Request.RequestType.UNREGISTER + " -> ignore");
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown request type " + request.type);
                }
            }
        } else if (RegistrationState.REGISTERED.equals(this.state)) {
            // While REGISTERED, any pending request first needs an unregister. A REGISTER stays
            // queued so it runs once the state is IDLE again, while an UNREGISTER is consumed
            // here.
            NsdRegistrar.Request request = this.requestQueue.peek();
            if (request != null) {
                switch (request.type) {
                    case REGISTER:
                        Logger.log("NsdClientHelper", this.state + ", " + request.type + " -> unregister");
                        break;
                    case UNREGISTER:
                        Logger.log("NsdClientHelper", this.state + ", " + request.type + " -> unregister");
                        this.requestQueue.remove(request);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown request type " + request.type);
                }

                this.unregisterService();
            }
        } else {
            // REGISTERING and UNREGISTERING leave the queue untouched; the matching callback calls
            // processQueue again.
            Logger.log("NsdClientHelper", this.state + ", wait for callback before processing request");
        }

    }

    private void registerService(NsdServiceInfo info) {
        // The state guard keeps a second registration from starting while one is already active or
        // in progress.
        if (RegistrationState.IDLE.equals(this.state)) {
            this.setState(RegistrationState.REGISTERING);
            this.nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, this.registrationListener);
        }

    }

    private void setState(RegistrationState newState) {
        // Setting the same state again is skipped, so only real transitions are logged.
        if (!newState.equals(this.state)) {
            Logger.log("NsdClientHelper", "setState(): " + this.state + " -> " + newState);
            this.state = newState;
        }

    }

    private void unregisterService() {
        if (RegistrationState.REGISTERED.equals(this.state)) {
            this.setState(RegistrationState.UNREGISTERING);
            this.nsdManager.unregisterService(this.registrationListener);
        }

    }

    /**
     * The request runs now only if the current state allows it; otherwise it waits in the queue.
     */
    public void register(NsdServiceInfo info) {
        Logger.log("NsdClientHelper", "register(" + info + ")");
        this.requestQueue.add(new Request(Request.RequestType.REGISTER, info));
        this.processQueue();
    }

    public void unregister() {
        Logger.log("NsdClientHelper", "unregister()");
        this.requestQueue.add(new Request(Request.RequestType.UNREGISTER, null));
        this.processQueue();
    }

    private static class Request {
        final Request.RequestType type;
        final NsdServiceInfo info;

        public Request(Request.RequestType type, NsdServiceInfo info) {
            this.type = type;
            this.info = info;
        }

        enum RequestType {
            REGISTER, UNREGISTER
        }
    }

    private enum RegistrationState {
        IDLE, REGISTERING, REGISTERED, UNREGISTERING
    }
}
