package schedule;

import android.app.Application;

import app.dnsconfig.DecodeResult;
import app.dnsconfig.DecodedConfig;
import app.dnsconfig.DecoderHolder;
import app.dnsconfig.PackageVerifier;
import app.util.Logger;

import co.mellevel.lib.serverguard.AssetFileUtil;

import executor.IoExecutor;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the server guard's first round: on start it loads, off the caller's thread, and hands
 * over through the callback; fetchConfig then picks the newest package that verifies and decodes.
 */
public class RoundScheduler {
    private static final String TAG = "DNSG-Round";

    public interface Callback {
        void onComplete();
    }

    private final IoExecutor ioExecutor;
    private final Callback callback;
    private Application app;
    private boolean debug;
    private boolean running;

    public RoundScheduler(IoExecutor ioExecutor, Callback callback) {
        this.ioExecutor = ioExecutor;
        this.callback = callback;
    }

    public synchronized void start(Application app, boolean debug) {
        if (running) return;
        running = true;
        this.app = app;
        this.debug = debug;
        ioExecutor.execute(callback::onComplete);
    }

    /**
     * The saved package and the asset are tried newest first; force skips the saved one.
     */
    public DecodedConfig fetchConfig(boolean force) {
        byte[] cached = force ? null : ConfigStore.load(app);
        byte[] asset = AssetFileUtil.readAssets(app, ConfigStore.ASSET_NAME);
        long cachedTime = cached == null ? -1L : PackageVerifier.parseTimestamp(cached);
        long assetTime = asset == null ? -1L : PackageVerifier.parseTimestamp(asset);
        byte[] first = cachedTime >= assetTime ? cached : asset;
        byte[] second = first == cached ? asset : cached;
        DecodedConfig config = decode(first);
        return config != null ? config : decode(second);
    }

    private DecodedConfig decode(byte[] data) {
        if (data == null) return null;
        DecodeResult result = new PackageVerifier(data, false).buildResult();
        if (!result.isSuccess()) {
            Logger.warn(TAG, "package refused: %s", result.getError());
            return null;
        }
        AtomicReference<String> reason = new AtomicReference<>("unknown");
        DecodedConfig config = DecoderHolder.getDecoder().decode(result, reason);
        if (config == null) {
            Logger.warn(TAG, "package not decoded: %s", reason.get());
        } else if (debug) {
            Logger.info(TAG, "package of %s loaded", PackageVerifier.formatTime(config.getTime()));
        }
        return config;
    }

    public synchronized void finish() {
        running = false;
    }
}
