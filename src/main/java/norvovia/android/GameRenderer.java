/*
 * Connects the game engine to Android. It implements the Renderer callbacks with OpenGL ES 2.0
 * draw calls, plays sound effects and music through SoundPool and MediaPlayer, and keeps settings
 * in SharedPreferences. initRenderer runs first on the activity and builds the GLSurfaceView; the
 * GL thread then calls onSurfaceCreated, onSurfaceChanged and onDrawFrame, and onDrawFrame drives
 * drawFrame and the game's update and draw code. Textures and sounds share one load queue:
 * loadTexture, setFlagState, initSounds and beginFrame push Placement entries, and loadStep takes
 * one per call. Draw methods write a model matrix into the shared transform array, multiply it
 * into mvpMatrix and issue the draw, caching the current program and blend mode in static fields.
 * The text-entry and video overlays are added to the activity on the UI thread and share the
 * videoLayout field.
 */
package norvovia.android;

import game.Arena;
import game.Billing;
import game.Keyboard;
import game.Game;
import game.GameLoader;
import game.Renderer;
import app.archive.Achievement;
import app.archive.Bounds;
import app.archive.Base64Codec;
import app.archive.Compat;
import app.archive.Matrix;
import app.archive.PixelFormat;
import app.archive.Placement;
import app.archive.PngDecoder;
import app.archive.Sprite;
import app.client.GameClient;
import app.client.PlayerSession;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bda.controller.Controller;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer extends Renderer implements GLSurfaceView.Renderer, View.OnClickListener {
    /**
     * Player for the full-screen video. While it is non-null, onDrawFrame skips all game work.
     */
    public static MediaPlayer videoPlayer;
    /**
     * Mode bits of the open text entry, 0 when none is open. openChatInput copies its mode here:
     * bit 0x1 selects the Send button and accepts short text, and bits 0x18 select a password
     * field. handleKeyPress and handleKeyEvent route keys differently while this is nonzero.
     */
    public static int textInputMode;
    public static DisplayMetrics displayMetrics;
    /**
     * Gamepad from the Controller library. It stays null unless initRenderer finds the library's
     * service running and init succeeds.
     */
    protected static Controller controller;
    /**
     * SoundPool ids of the 54 single sounds, indexed by sound number. An entry reads 0 until
     * loadStep stores the id, and -1 after a failed load.
     */
    private static int[] soundIds;
    /**
     * SoundPool ids per group, parallel to Game.abilityIds: soundGroupIds[g][i] holds the sound
     * for number Game.abilityIds[g][i], or -1 when it is not loaded.
     */
    private static int[][] soundGroupIds;
    /**
     * Overlay layout placed on top of the GL view. Both startVideo and openChatInput use it, so at
     * most one overlay exists at a time, and both closeChatInput and removeVideoLayout clear it.
     */
    static RelativeLayout videoLayout;
    static SurfaceView videoSurface;
    private static FloatBuffer vertexBuffer;
    private static FloatBuffer texCoordBuffer;
    /**
     * Attribute locations read from program 0 in onSurfaceCreated.
     */
    private static int positionLoc;
    private static int texCoordLoc;
    /**
     * Program last passed to glUseProgram. Draw code compares against it to skip redundant
     * switches, and onSurfaceCreated resets it to program 0 for each new context.
     */
    private static Bounds currentProgram;
    /**
     * Set by onSurfaceChanged and consumed on the next onDrawFrame, which calls glViewport on the
     * GL thread.
     */
    private static boolean viewportDirty;
    /**
     * Lifecycle value: -1 after quit, 0 before the first surface, 1 after setup or endFrame (the
     * next drawFrame then resets the match), and 2 during normal play.
     */
    public static int renderState;
    /**
     * 0 runs one rendered game step per frame with 15 ms pacing. Any other value runs two steps
     * per frame, renders only the second, and paces at 31 ms.
     */
    public static int fpsMode;
    /**
     * Display pixels removed from the viewport height. It is scaled by scaleY to surface pixels in
     * onSurfaceChanged and onDrawFrame.
     */
    public static int topOffset;
    /**
     * Scratch 4x4 matrices. mvpMatrix is what the shaders receive. rotMatrix and tmpMatrix hold
     * drawSprite's rotation steps. projection serves world-space sprites, and viewMatrix serves
     * screen-space quads and text.
     */
    private static float[] mvpMatrix;
    private static float[] rotMatrix;
    private static float[] tmpMatrix;
    private static float[] projection;
    private static float[] viewMatrix;
    /**
     * One linked program per iconNames entry, indexed by the high bits of a draw's flags (flags >>
     * 8), with 32 slots. A null slot skips the draw in drawTexturedQuad and falls back to program
     * 0 in drawText.
     */
    private static Bounds[] programs;
    /**
     * Cached blend function: 0 for alpha blending and 1 for additive (GL_ONE, GL_ONE).
     * drawTexturedQuad calls glBlendFunc only when flag bit 0x1 disagrees with this value.
     */
    private static int blendMode;
    /**
     * Model matrix reused by every draw. Entries 0 and 5 carry the x and y scale, entries 12 to 14
     * the translation, and all other entries stay identity.
     */
    private static float[] transform;
    /**
     * Pending loads between loadHead and loadTail. Texture entries have maxX 0, and sound entries
     * carry a nonzero key in maxX.
     */
    public static Placement[] loadQueue;
    public static int textureCount;
    /**
     * Byte budget checked by setFilter. On API 16 and up, 100 << 20 gives 104,857,600 bytes. Below
     * API 16 it is 0, so setFilter evicts whenever textureMemory is not negative.
     */
    private final static int MAX_TEXTURE_MEMORY = Build.VERSION.SDK_INT >= 16 ? 100 << 20 : 0;
    /**
     * Sum of the byte sizes stored in each uploaded Placement's maxY. uploadTexture adds to it;
     * setFilter and beginFrame subtract from it.
     */
    public static int textureMemory;
    /**
     * Per-line pixel widths that drawText computes for alignment. The array has eight entries, so
     * text that is aligned or wrapped can use at most eight lines.
     */
    private static float[] lineWidths;
    /**
     * Output buffer for GameLoader.splitChar, with room for 256 pieces.
     */
    private static String[] wordBuffer;
    /**
     * Text after wrapping, with '\r' at each line break. drawText's proportional path draws from
     * this buffer.
     */
    private static StringBuffer lineBuilder;
    static int frameCounter;
    public static final String[] gameIds;
    public static final String[] extraIds;
    private static SoundPool soundPool;
    /**
     * Maps a SoundPool sound id to the stream last started for it. playEffect uses it to cut off
     * the previous play, and stopEffect uses it to find what to stop.
     */
    private static final Hashtable<Integer, Integer> streamIds = new Hashtable<Integer, Integer>();
    private static MediaPlayer musicPlayer;
    static String videoName;
    /**
     * Set only when pauseAudio paused a playing track, so resumeAudio restarts only music that was
     * playing before the pause.
     */
    private static boolean musicPaused;
    /**
     * Text field and button of the chat or name overlay; both are null while no overlay is open.
     */
    private static EditText chatInput;
    private static Button chatButton;

    static {
        // The matrices, program table and buffers are allocated once per process. transform starts
        // as the identity, so draws change only its scale and translation entries.
        GameRenderer.mvpMatrix = new float[16];
        GameRenderer.rotMatrix = new float[16];
        GameRenderer.tmpMatrix = new float[16];
        GameRenderer.projection = new float[16];
        GameRenderer.viewMatrix = new float[16];
        GameRenderer.programs = new Bounds[32];
        GameRenderer.blendMode = 0;
        GameRenderer.transform = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        GameRenderer.loadQueue = new Placement[1024];
        GameRenderer.textureCount = 0;
        GameRenderer.textureMemory = 0;
        GameRenderer.lineWidths = new float[8];
        GameRenderer.wordBuffer = new String[256];
        GameRenderer.lineBuilder = new StringBuffer();
        GameRenderer.frameCounter = 0;
        gameIds = new String[] { "PLAY_GAMES_ID_01", "PLAY_GAMES_ID_02", "PLAY_GAMES_ID_03", "PLAY_GAMES_ID_04", "PLAY_GAMES_ID_05", "PLAY_GAMES_ID_06", "PLAY_GAMES_ID_07", "PLAY_GAMES_ID_08", "PLAY_GAMES_ID_09", "PLAY_GAMES_ID_10", "PLAY_GAMES_ID_11", "PLAY_GAMES_ID_12", "PLAY_GAMES_ID_13", "PLAY_GAMES_ID_14", "PLAY_GAMES_ID_15", "PLAY_GAMES_ID_16", "PLAY_GAMES_ID_17", "PLAY_GAMES_ID_18", "PLAY_GAMES_ID_19", "PLAY_GAMES_ID_20", "PLAY_GAMES_ID_21", "PLAY_GAMES_ID_22", "PLAY_GAMES_ID_23", "PLAY_GAMES_ID_24", "PLAY_GAMES_ID_25", "PLAY_GAMES_ID_26", "PLAY_GAMES_ID_27", "PLAY_GAMES_ID_28", "PLAY_GAMES_ID_29", "PLAY_GAMES_ID_30" };
        extraIds = new String[] { "PLAY_GAMES_ID_31", "PLAY_GAMES_ID_32", "PLAY_GAMES_ID_33" };
    }

    /**
     * GL thread, recorded in onSurfaceCreated and on every onDrawFrame. loadTexture and setFilter
     * make GL calls only when called on this thread.
     */
    public static Thread renderThread;
    /**
     * Frame pacing and slow-device statistics for onDrawFrame: the end time of the last frame, and
     * the running sum and count of clamped frame times.
     */
    private long lastFrameTime;
    private long frameTimeSum;
    private long frameSamples;
    /**
     * Read and write positions in loadQueue. loadStep resets both to 0 once head reaches tail.
     */
    public static int loadHead;
    public static int loadTail;
    public static GameRenderer renderer;
    public static TouchSurfaceView surfaceView;
    /**
     * Ratio of the surface size to the display size; for example, 1280 wide on a 1920-pixel
     * display gives 0.667. Used to scale topOffset.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Limits the Bluetooth prompt to once per GameRenderer instance.
     */
    private boolean bluetoothPrompted;
    public static Activity activity;
    public static Resources resources;
    public static Context appContext;
    public static SharedPreferences prefs;
    public static String packageName;

    public GameRenderer() {
        this.lastFrameTime = 0L;
        this.frameTimeSum = 0L;
        this.bluetoothPrompted = false;
    }

    /**
     * Copies values into a direct buffer in native byte order, 4 bytes per float, which GL
     * requires for client-side vertex arrays. The position is reset to 0 so glVertexAttribPointer
     * reads from the first float.
     */
    private static FloatBuffer toFloatBuffer(final float[] values) {
        final ByteBuffer allocateDirect = ByteBuffer.allocateDirect(values.length * 4);
        allocateDirect.order(ByteOrder.nativeOrder());
        final FloatBuffer asFloatBuffer = allocateDirect.asFloatBuffer();
        asFloatBuffer.put(values);
        ((Buffer) asFloatBuffer).position(0);
        return asFloatBuffer;
    }

    /**
     * Reads the shader text with a single read of at most 512 bytes, so a longer source is cut off
     * at that size. It then prepends a precision line and compiles. Returns 0 if the read throws,
     * and the finally block closes the stream in every case.
     */
    private static int loadShader(final int type, final String path) {
        final InputStream openStream = GameRenderer.renderer.openStream(path);
        final byte[] buffer = new byte[512];
        int read;
        try {
            read = openStream.read(buffer);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
        finally {
            GameLoader.closeQuietly(openStream);
        }
        final String source = new String(buffer, 0, read);
        final int shader = GLES20.glCreateShader(type);
        // Every shader gets 'precision mediump float' first, so the shader files need not declare
        // a precision.
        GLES20.glShaderSource(shader, "precision mediump float;\n" + source);
        GLES20.glCompileShader(shader);
        if (type == 35632) {
            final String infoLog = GLES20.glGetShaderInfoLog(shader);
            if (infoLog != null) {
                infoLog.length();
            }
        }
        return shader;
    }

    /**
     * Issues one four-vertex triangle strip with the program chosen by flags >> 8; the caller must
     * already have filled mvpMatrix. firstVertex 0 draws the quad centred on the origin, and 4
     * draws the quad from 0 to 1, as set up in onSurfaceCreated. A null program skips the draw
     * silently.
     */
    private static void drawTexturedQuad(final int flags, final float[] color, final float[] region, final Placement tex, final int firstVertex) {
        final Bounds program = GameRenderer.programs[flags >> 8];
        if (program != null) {
            if (GameRenderer.currentProgram != program) {
                GLES20.glUseProgram(program.left);
                GameRenderer.currentProgram = program;
            }
            // The matrix is uploaded on every call, because callers rewrite mvpMatrix before each
            // draw.
            GLES20.glUniformMatrix4fv(GameRenderer.currentProgram.top, 1, false, GameRenderer.mvpMatrix, 0);
            // The p0 and p1 uniforms are set only when the program has a p0 uniform; a location of
            // -1 means it has none. A null spareVector sends zeros.
            if (GameRenderer.currentProgram.dx >= 0) {
                if (spareVector == null) {
                    GLES20.glUniform4f(GameRenderer.currentProgram.dx, 0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glUniform4f(GameRenderer.currentProgram.dy, 0.0f, 0.0f, 0.0f, 0.0f);
                }
                else {
                    GLES20.glUniform4f(GameRenderer.currentProgram.dx, spareVector[0], spareVector[1], spareVector[2], spareVector[3]);
                    GLES20.glUniform4f(GameRenderer.currentProgram.dy, spareVector[4], spareVector[5], spareVector[6], spareVector[7]);
                }
            }
            // A null color draws untinted, as opaque white.
            if (color == null) {
                GLES20.glUniform4f(GameRenderer.currentProgram.width, 1.0f, 1.0f, 1.0f, 1.0f);
            }
            else {
                GLES20.glUniform4f(GameRenderer.currentProgram.width, color[0], color[1], color[2], color[3]);
            }
            // texmod holds the UV scale in x and y and the UV offset in z and w. Programs without
            // this uniform (location -1) skip the step.
            if (GameRenderer.currentProgram.height >= 0) {
                if (region == null || region[2] == 0.0f) {
                    GLES20.glUniform4f(GameRenderer.currentProgram.height, 1.0f, 1.0f, 0.0f, 0.0f);
                }
                else {
                    // region is x, y, width, height in texture pixels. For a 64x64 region at
                    // (32,0) in a 256x256 texture, the scale is 0.25 minus 1/2048 on each axis and
                    // the offset is (0.125, 0). The 1/2048 shrinks the sampled area slightly.
                    GLES20.glUniform4f(GameRenderer.currentProgram.height, region[2] / tex.offsetX - 0.00048828125f, region[3] / tex.offsetY - 0.00048828125f, region[0] / tex.offsetX, region[1] / tex.offsetY);
                }
            }
            // Bit 0x1 of flags selects additive blending; the cached blendMode limits glBlendFunc
            // calls to actual changes.
            if ((flags & 0x1) == 0x0 && GameRenderer.blendMode == 1) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GameRenderer.blendMode = 0;
            }
            else if ((flags & 0x1) != 0x0 && GameRenderer.blendMode == 0) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                GameRenderer.blendMode = 1;
            }
            // With a null tex, whatever texture is bound stays bound; drawQuad relies on this.
            if (tex != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.minX);
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, 4);
        }
    }

    /**
     * Copies the String values of the table into SharedPreferences and commits synchronously.
     * Values of other types are skipped, and stored keys missing from the table are left in place.
     * An exception is printed, and nothing is committed.
     */
    private static void writePrefs(final Hashtable hashtable) {
        try {
            final SharedPreferences.Editor edit = GameRenderer.prefs.edit();
            final Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final Object value = hashtable.get(key);
                if (value != null && value instanceof String) {
                    edit.putString(key, (String) value);
                }
            }
            edit.commit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the image named by tex.name into tex's GL texture id, with linear filtering and repeat
     * wrapping. The image comes from inline Base64 data, from an app-private file name.png, or
     * from a raw resource through openStream, in that order. Decoding tries BitmapFactory first
     * and then PngDecoder. On success, offsetX and offsetY hold the pixel size, maxY holds the
     * byte size, and textureMemory grows by that size. false means no image could be opened or
     * decoded.
     */
    private static boolean uploadTexture(final Placement tex) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.minX);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        InputStream stream;
        try {
            // long names carry the encoded image data itself
            if (tex.name.length() >= 150) {
                stream = new ByteArrayInputStream(Base64Codec.decode(tex.name));
            }
            else {
                final String fileName = tex.name + ".png";
                // A file in app-private storage takes precedence over a packaged raw resource of
                // the same name.
                stream = GameRenderer.renderer.openAsset(fileName);
                if (stream == null) {
                    stream = GameRenderer.renderer.openStream(fileName);
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
        boolean decoded;
        try {
            final Bitmap bitmap = BitmapFactory.decodeStream(stream);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            tex.offsetX = bitmap.getWidth();
            tex.offsetY = bitmap.getHeight();
            // Bytes per pixel: 2 for RGB_565 bitmaps and 4 otherwise. The total is computed below.
            if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                tex.maxY = 2;
            }
            else {
                tex.maxY = 4;
            }
            bitmap.recycle();
            decoded = true;
        }
        catch (Exception ex) {
            decoded = false;
        }
        if (!decoded) {
            try {
                // Fallback when BitmapFactory fails: PngDecoder writes RGBA rows of width * 4
                // bytes into one array, which glTexImage2D then uploads.
                final PngDecoder pngDecoder = new PngDecoder(stream);
                final int width = pngDecoder.getWidth();
                final int height = pngDecoder.getHeight();
                final byte[] pixels = new byte[width * height * 4];
                pngDecoder.decodeInto(pixels, width * 4, PixelFormat.RGBA);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
                tex.offsetX = width;
                tex.offsetY = height;
                tex.maxY = 4;
            }
            catch (Exception ex) {
                GameLoader.closeQuietly(stream);
                return false;
            }
        }
        GameLoader.closeQuietly(stream);
        // Byte size is bytes per pixel × width × height; a 256x256 RGBA image gives 4 × 65,536 =
        // 262,144.
        tex.maxY = (int) (tex.maxY * (tex.offsetX * tex.offsetY));
        GameRenderer.textureMemory += tex.maxY;
        return true;
    }

    /**
     * Appends to the load queue that both textures and sounds share.
     */
    private static void queueTexture(final Placement placement) {
        // maxY 0 marks the entry as queued. The queue holds 1024 entries, and loadTail returns to
        // 0 only once loadStep finds it drained.
        placement.maxY = 0;
        GameRenderer.loadQueue[GameRenderer.loadTail++] = placement;
        if (GameRenderer.loadTail > 10 && Billing.currentState != 17) {
            Game.sceneChanged = true;
        }
    }

    /**
     * Handles a key release for player 0 and reports whether the key was consumed.
     * Renderer.setPressed is called on both paths, so the key never stays held.
     */
    public static boolean handleKeyEvent(final int key) {
        boolean handled;
        // While text input is open a key release is still recorded, but only back, L1 and L2
        // report it as handled.
        if (GameRenderer.textInputMode != 0) {
            Renderer.setPressed(key, 0, false);
            handled = (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_BUTTON_L1 || key == KeyEvent.KEYCODE_BUTTON_L2);
        }
        else {
            handled = Renderer.setPressed(key, 0, false);
        }
        return handled;
    }

    /**
     * Translates a game sound number into a SoundPool sound id, or -1 when the number maps to
     * nothing.
     */
    private static int findSoundSlot(final int sound) {
        int slot;
        // Sound numbers below soundIds.length index single sounds directly. Numbers from that
        // length up to 999 match nothing. From 1000 on they address a group entry. For example,
        // 2005 is group 1, number 5, found by searching Game.abilityIds[1] for 5.
        if (GameRenderer.soundIds == null || sound < 0 || (sound >= GameRenderer.soundIds.length && sound < 1000)) {
            slot = -1;
        }
        else {
            if (sound >= GameRenderer.soundIds.length) {
                // values from 1000 on address a sound group: group = sound / 1000 - 1, number = sound % 1000
                final int group = sound / 1000 - 1;
                if (group < 0 || group >= Game.abilityIds.length) {
                    return -1;
                }
                final int[] numbers = Game.abilityIds[group];
                final int number = sound % 1000;
                for (int i = 0; i < numbers.length; ++i) {
                    if (number == numbers[i]) {
                        return GameRenderer.soundGroupIds[group][i];
                    }
                }
                return -1;
            }
            // A single sound that has not been loaded yet reads 0 here, and a failed load reads
            // -1.
            slot = GameRenderer.soundIds[sound];
        }
        return slot;
    }

    /**
     * Looks up a raw resource id by file name, with the extension cut at the first '.'. So
     * 's12.mp3' and 's12' both find raw resource s12, while a dot at position 0 stays in the name.
     * Resources.getIdentifier returns 0 when no such resource exists.
     */
    static int resourceId(final String s) {
        final int index = s.indexOf(46);
        String substring = s;
        if (index > 0) {
            substring = s.substring(0, index);
        }
        return GameRenderer.resources.getIdentifier(substring, "raw", GameRenderer.packageName);
    }

    /**
     * Returns true when the class name of any running service contains s as a substring. It asks
     * for every running service, with no limit.
     */
    private static boolean isServiceRunning(final String s) {
        final Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) GameRenderer.appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (iterator.next().service.getClassName().contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops, releases and removes the video only while it is playing; a player that is not playing
     * is left alone.
     */
    public static void stopVideo() {
        if (GameRenderer.videoPlayer != null && GameRenderer.videoPlayer.isPlaying()) {
            GameRenderer.videoPlayer.stop();
            GameRenderer.videoPlayer.release();
            GameRenderer.videoPlayer = null;
            removeVideoLayout();
        }
    }

    /**
     * Called when the app pauses. It forwards the pause to the controller, pauses music only if it
     * was playing, and drops the video player.
     */
    public static void pauseAudio() {
        if (GameRenderer.controller != null) {
            GameRenderer.controller.onPause();
        }
        if (GameRenderer.musicPlayer != null && GameRenderer.musicPlayer.isPlaying()) {
            GameRenderer.musicPlayer.pause();
            GameRenderer.musicPaused = true;
        }
        if (GameRenderer.videoPlayer != null) {
            GameRenderer.videoPlayer.release();
            GameRenderer.videoPlayer = null;
        }
    }

    /**
     * Counterpart of pauseAudio. Music restarts only when pauseAudio was the one that paused it.
     */
    public static void resumeAudio() {
        if (GameRenderer.controller != null) {
            GameRenderer.controller.onResume();
        }
        if (GameRenderer.musicPlayer != null && GameRenderer.musicPaused) {
            GameRenderer.musicPlayer.start();
            GameRenderer.musicPaused = false;
        }
    }

    /**
     * Shuts down the controller, resets the text state, and saves the local player's properties to
     * SharedPreferences.
     */
    public static void exitGame() {
        if (GameRenderer.controller != null) {
            GameRenderer.controller.exit();
        }
        Game.resetTextState();
        writePrefs(GameClient.localPlayer.properties);
    }

    /**
     * Used when video setup fails; videoPlayer must be non-null here.
     */
    static void releaseVideo() {
        GameRenderer.videoPlayer.release();
        GameRenderer.videoPlayer = null;
        removeVideoLayout();
    }

    /**
     * Removes the overlay from the GL view's parent and clears the video fields. Does nothing when
     * no overlay exists.
     */
    private static void removeVideoLayout() {
        if (GameRenderer.videoLayout != null) {
            ((ViewGroup) GameRenderer.surfaceView.getParent()).removeView(GameRenderer.videoLayout);
            GameRenderer.videoSurface = null;
            GameRenderer.videoPlayer = null;
            GameRenderer.videoLayout = null;
        }
    }

    /**
     * Builds an upper-case UUID string from two hashes. The first is of a string made of '35'
     * followed by the last digit of the lengths of seven Build fields; for example, a 12-character
     * BOARD contributes '2'. The second is of Build.SERIAL, read by reflection. Returns the empty
     * string when SERIAL cannot be read.
     */
    private static String deviceUuid() {
        final String devicePrefix = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        String uuid = "";
        try {
            final String serial = Build.class.getField("SERIAL").get(null).toString();
            uuid = new UUID(devicePrefix.hashCode(), serial.hashCode()).toString().toUpperCase();
        }
        catch (Exception ex) {}
        return uuid;
    }

    /**
     * Clears textInputMode even when no overlay exists. With an overlay, it removes the overlay's
     * views and the overlay itself, and drops the chat field and button.
     */
    public static void closeChatInput() {
        GameRenderer.textInputMode = 0;
        if (GameRenderer.videoLayout != null) {
            final ViewGroup viewGroup = (ViewGroup) GameRenderer.surfaceView.getParent();
            GameRenderer.videoLayout.removeAllViews();
            viewGroup.removeView(GameRenderer.videoLayout);
            GameRenderer.activity.getWindow().setSoftInputMode(3);
            GameRenderer.chatInput = null;
            GameRenderer.chatButton = null;
            GameRenderer.videoLayout = null;
        }
    }

    /**
     * Plays the raw resource named by videoName in a SurfaceView placed on top of the GL view and
     * sized to match it. Prepared and completion events go to VideoStartListener and
     * VideoEndListener, and surface events go to VideoSurfaceCallback. The method adds views, so
     * it must run on the UI thread.
     */
    static void startVideo() {
        stopVideo();
        GameRenderer.videoPlayer = new MediaPlayer();
        try {
            // resourceId drops the extension, so 'intro.mp4' resolves to raw resource intro.
            final AssetFileDescriptor descriptor = GameRenderer.resources.openRawResourceFd(resourceId(GameRenderer.videoName));
            GameRenderer.videoPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            GameRenderer.videoPlayer.setOnCompletionListener(new VideoEndListener());
            GameRenderer.videoPlayer.setOnPreparedListener(new VideoStartListener());
            (GameRenderer.videoSurface = new SurfaceView(GameRenderer.activity)).setZOrderOnTop(true);
            GameRenderer.videoSurface.getHolder().addCallback(new VideoSurfaceCallback());
            final int width = GameRenderer.surfaceView.getWidth();
            final int height = GameRenderer.surfaceView.getHeight();
            GameRenderer.videoLayout = new RelativeLayout(GameRenderer.activity);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            GameRenderer.videoLayout.setLayoutParams(layoutParams);
            final RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(width, height);
            surfaceParams.leftMargin = 0;
            surfaceParams.topMargin = 0;
            GameRenderer.videoLayout.addView(GameRenderer.videoSurface, surfaceParams);
            GameRenderer.activity.addContentView(GameRenderer.videoLayout, new ViewGroup.LayoutParams(width, height));
            Log.v("Norvovia", "VIDEO STARTING:" + GameRenderer.videoName);
        }
        catch (Exception ex) {
            // Any failure releases the player and removes the overlay, so the game carries on
            // without the video.
            Log.v("Norvovia", ex.toString());
            ex.printStackTrace();
            releaseVideo();
        }
    }

    /**
     * Draws text in rect (x, y, width, height) and returns the height it used. Align bits: 0x1
     * centres and 0x4 right-aligns horizontally; 0x2 centres and 0x8 bottom-aligns vertically;
     * 0x10 wraps to the rect width. A sprite marked wrapped is a grid of equal cells; otherwise
     * the font's glyph table gives each glyph's size and position. '&' followed by a digit changes
     * the colour from palette, and '\r' starts a new line.
     */
    @Override
    public final float drawText(final String text, final float[] rect, final float[] color, final int align, final int flags, final float size) {
        final Sprite savedSprite = currentSprite;
        // Any character at or above 127 switches the whole string to currentSprite.fallbackLine;
        // savedSprite keeps the original sprite.
        if (currentSprite.fallbackLine != null) {
            for (int length = text.length(), i = 0; i < length; ++i) {
                if (text.charAt(i) >= '\u007f') {
                    currentSprite = currentSprite.fallbackLine;
                    break;
                }
            }
        }
        // Program 0 is made current first, then replaced by the program selected by the flags if
        // that one differs.
        if (GameRenderer.currentProgram != GameRenderer.programs[0]) {
            GLES20.glUseProgram(GameRenderer.programs[0].left);
            GameRenderer.currentProgram = GameRenderer.programs[0];
        }
        // When flags is 0, the program and blend bits come from the sprite's cursor field.
        int blendFlags = flags;
        if (flags == 0) {
            blendFlags = currentSprite.cursor;
        }
        Bounds program = GameRenderer.programs[blendFlags >> 8];
        if (GameRenderer.currentProgram != program) {
            if (program == null) {
                program = GameRenderer.programs[0];
            }
            GLES20.glUseProgram(program.left);
            GameRenderer.currentProgram = program;
        }
        if (color == null) {
            GLES20.glUniform4f(GameRenderer.currentProgram.width, 1.0f, 1.0f, 1.0f, 1.0f);
        }
        else {
            GLES20.glUniform4f(GameRenderer.currentProgram.width, color[0], color[1], color[2], color[3]);
        }
        // The first texture page is bound up front. The proportional path rebinds only when a
        // glyph's page changes.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentSprite.sprites[0].minX);
        // Unlike drawTexturedQuad, this sets glBlendFunc on every call and updates blendMode to
        // match.
        if ((blendFlags & 0x1) == 0x0) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GameRenderer.blendMode = 0;
        }
        else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GameRenderer.blendMode = 1;
        }
        // scale multiplies the requested size by the sprite's alpha field; every size below is in
        // scaled units.
        final float scale = size * currentSprite.alpha;
        if (currentSprite.wrapped) {
            final int length = text.length();
            int line = 0;
            int lineCount = 1;
            final float charWidth = currentSprite.offsetX * scale;
            final float lineHeight = currentSprite.offsetY * scale;
            // cellU and cellV are one grid cell in texture coordinates; a 16-pixel cell in a
            // 256-pixel texture gives 0.0625.
            final float cellU = currentSprite.ratioX / currentSprite.sprites[0].offsetX;
            final float cellV = currentSprite.ratioY / currentSprite.sprites[0].offsetY;
            // Every grid glyph has the same quad size, so the scale entries are set once for the
            // whole string.
            GameRenderer.transform[0] = currentSprite.ratioX * scale;
            GameRenderer.transform[5] = currentSprite.ratioY * scale;
            GameRenderer.transform[14] = 0.0f;
            if ((align & 0x5) != 0x0) {
                // Centred or right-aligned fixed-width text takes each line's width from its
                // '\r'-separated piece: piece i's width is used for the line after the i-th '\r'.
                lineCount = GameLoader.splitChar(GameRenderer.wordBuffer, text, '\r');
                for (int j = 0; j < lineCount; ++j) {
                    GameRenderer.lineWidths[j] = GameRenderer.wordBuffer[j].length() * charWidth;
                }
            }
            else {
                GameRenderer.lineWidths[0] = length * charWidth;
            }
            float x;
            // Centring example: rect x 0, width 320 and a line width of 100 give x = 160 - 50 =
            // 110.
            if ((align & 0x1) != 0x0) {
                x = rect[0] + rect[2] / 2.0f - GameRenderer.lineWidths[0] / 2.0f;
            }
            else if ((align & 0x4) != 0x0) {
                x = rect[0] + rect[2] - GameRenderer.lineWidths[0];
            }
            else {
                x = rect[0];
            }
            float y;
            // Vertical placement uses the total height lineCount × lineHeight. Three lines of
            // height 10, centred in a rect from 0 to 240, start at y = 120 - 15 = 105.
            if ((align & 0x2) != 0x0) {
                y = rect[1] + rect[3] / 2.0f - lineCount * lineHeight / 2.0f;
            }
            else if ((align & 0x8) != 0x0) {
                y = rect[1] + rect[3] - lineCount * lineHeight;
            }
            else {
                y = rect[1];
            }
            for (int j = 0; j < length; ++j) {
                final char ch = text.charAt(j);
                if (ch == '\r') {
                    y += lineHeight;
                    ++line;
                    if ((align & 0x1) != 0x0) {
                        x = rect[0] + rect[2] / 2.0f - GameRenderer.lineWidths[line] / 2.0f;
                    }
                    else if ((align & 0x4) != 0x0) {
                        x = rect[0] + rect[2] - GameRenderer.lineWidths[line];
                    }
                    else {
                        x = rect[0];
                    }
                }
                else {
                    int code;
                    if (ch == '&') {
                        // "&" followed by a digit switches the palette color, "&&" draws a literal '&'
                        ++j;
                        code = text.charAt(j);
                        if (code != 38) {
                            final float[] tint = palette[code - 48 & 0xF];
                            GLES20.glUniform4f(GameRenderer.currentProgram.width, tint[0], tint[1], tint[2], (color == null ? tint[3] : (tint[3] * color[3])));
                            continue;
                        }
                    }
                    else {
                        code = ch;
                    }
                    int charIndex;
                    if (code >= 32) {
                        // Without a charMap the glyph index is the code minus 32, so the space is
                        // glyph 0. Codes missing from the charMap, indices at or beyond charCount,
                        // and control codes fall back to fallbackChar.
                        charIndex = ((currentSprite.text == null) ? (code - 32) : currentSprite.text.indexOf(code));
                        if (charIndex < 0 || charIndex >= currentSprite.charCount) {
                            charIndex = currentSprite.spaceIndex;
                        }
                    }
                    else {
                        charIndex = currentSprite.spaceIndex;
                    }
                    // Each glyph gets its own translation, so mvpMatrix is rebuilt for every
                    // character.
                    GameRenderer.transform[12] = x;
                    GameRenderer.transform[13] = y;
                    Matrix.multiply(GameRenderer.mvpMatrix, GameRenderer.viewMatrix, GameRenderer.transform);
                    GLES20.glUniformMatrix4fv(GameRenderer.currentProgram.top, 1, false, GameRenderer.mvpMatrix, 0);
                    // Grid position is column charIndex % width and row charIndex / width. With 16
                    // columns and no charMap, 'A' is index 33, so column 1, row 2, and the offset
                    // is (cellU, 2 × cellV).
                    GLES20.glUniform4f(GameRenderer.currentProgram.height, cellU, cellV, charIndex % currentSprite.width * cellU, charIndex / currentSprite.width * cellV);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
                    x += charWidth;
                }
            }
            // Returns the height of the lines drawn, counting '\r' breaks; one break gives 2 ×
            // lineHeight.
            return (line + 1) * lineHeight;
        }
        // page tracks the texture page bound for glyphs. sprites[0] is already bound, which
        // matches the start value 0.
        short page = 0;
        int line = 0;
        int lineCount = 1;
        // Line height in the proportional path comes from the font's scaleY field, multiplied by
        // scale.
        final float lineHeight = currentSprite.font.scaleY * scale;
        GameRenderer.transform[14] = 0.0f;
        GameRenderer.lineBuilder.setLength(0);
        if ((align & 0x10) != 0x0) {
            if (currentSprite.font.extendedGlyphs != null) {
                // wrap per character, using an averaged character width
                final float measure = currentSprite.measureText(text);
                final int length = text.length();
                // If measureText counted no glyphs, the text is not drawn, the sprite is restored
                // and one line height is returned.
                if (Sprite.measuredCount <= 0) {
                    currentSprite = savedSprite;
                    return lineHeight;
                }
                // charWidth averages the measured width over Sprite.measuredCount glyphs and
                // widens it by 5%; 200 pixels over 20 glyphs at scale 1 gives 10.5 per character.
                final float charWidth = measure * 1.05f * scale / Sprite.measuredCount;
                lineCount = 0;
                GameRenderer.lineWidths[0] = 0.0f;
                GameRenderer.lineBuilder.setLength(0);
                for (int j = 0; j < length; ++j) {
                    final char ch = text.charAt(j);
                    // '&' followed by any character other than '&' is skipped together with that
                    // character, so colour codes never reach lineBuilder here. '&&' continues as
                    // one '&'.
                    if (ch == '&') {
                        ++j;
                        if (text.charAt(j) != '&') {
                            continue;
                        }
                    }
                    else if (ch == '\r') {
                        GameRenderer.lineBuilder.append('\r');
                        ++lineCount;
                        GameRenderer.lineWidths[lineCount] = 0.0f;
                        continue;
                    }
                    // A character that would reach the rectangle width starts a new line. That
                    // character is appended after the break, and the new line's width starts
                    // with it.
                    if (GameRenderer.lineWidths[lineCount] + charWidth < rect[2]) {
                        // With rect width 100 and charWidth 12, eight characters fit (96). The
                        // ninth starts a new line, because 96 + 12 is not below 100.
                        GameRenderer.lineWidths[lineCount] += charWidth;
                        GameRenderer.lineBuilder.append(ch);
                    }
                    else {
                        GameRenderer.lineBuilder.append('\r').append(ch);
                        ++lineCount;
                        GameRenderer.lineWidths[lineCount] = charWidth;
                    }
                }
            }
            else {
                // wrap per word
                final int wordCount = GameLoader.splitChar(GameRenderer.wordBuffer, text, ' ');
                // spacing is the font's scaleX field, added after each word as the width of the
                // space.
                final float spacing = currentSprite.font.scaleX;
                lineCount = 0;
                GameRenderer.lineWidths[0] = 0.0f;
                GameRenderer.lineBuilder.setLength(0);
                int word = 0;
                while (word < wordCount) {
                    // Each word is measured together with its trailing space. A word ending in
                    // '\r' ends the line after it, and that space is taken back off the line
                    // width.
                    final float wordWidth = (currentSprite.measureText(GameRenderer.wordBuffer[word]) + spacing) * scale;
                    int nextLine;
                    if (GameRenderer.lineWidths[lineCount] + wordWidth < rect[2]) {
                        GameRenderer.lineWidths[lineCount] = wordWidth + GameRenderer.lineWidths[lineCount];
                        if (GameRenderer.wordBuffer[word].endsWith("\r")) {
                            GameRenderer.lineBuilder.append(GameRenderer.wordBuffer[word].substring(0, GameRenderer.wordBuffer[word].length() - 1)).append("\r");
                            nextLine = lineCount + 1;
                            GameRenderer.lineWidths[lineCount] -= spacing * scale;
                            GameRenderer.lineWidths[nextLine] = 0.0f;
                        }
                        else {
                            GameRenderer.lineBuilder.append(GameRenderer.wordBuffer[word]).append(" ");
                            nextLine = lineCount;
                        }
                    }
                    else {
                        // A word that does not fit opens a new line, whose width starts with that
                        // word.
                        GameRenderer.lineBuilder.append("\r").append(GameRenderer.wordBuffer[word]).append(" ");
                        nextLine = lineCount + 1;
                        GameRenderer.lineWidths[nextLine] = wordWidth;
                    }
                    ++word;
                    lineCount = nextLine;
                }
            }
            // lineCount counts completed breaks. The last line adds one only if it has some width,
            // so text with no measured width counts as zero lines.
            if (GameRenderer.lineWidths[lineCount] > 0.0f) {
                ++lineCount;
            }
        }
        else if ((align & 0x5) != 0x0) {
            // Centred or right-aligned text without wrapping measures each '\r'-separated line, so
            // each line can be aligned on its own.
            final String[] lines = new String[GameRenderer.lineWidths.length];
            lineCount = GameLoader.splitChar(lines, text, '\r');
            for (int j = 0; j < lineCount; ++j) {
                GameRenderer.lineWidths[j] = currentSprite.measureText(lines[j]) * scale;
            }
            GameRenderer.lineBuilder.append(text);
        }
        else {
            // Single measurement for left or top alignment; lineCount stays 1 and the text is
            // drawn as given.
            GameRenderer.lineWidths[0] = currentSprite.measureText(text) * scale;
            GameRenderer.lineBuilder.append(text);
        }
        float x;
        if ((align & 0x1) != 0x0) {
            x = rect[0] + rect[2] / 2.0f - GameRenderer.lineWidths[0] / 2.0f;
        }
        else if ((align & 0x4) != 0x0) {
            x = rect[0] + rect[2] - GameRenderer.lineWidths[0];
        }
        else {
            x = rect[0];
        }
        float y;
        if ((align & 0x2) != 0x0) {
            y = rect[1] + rect[3] / 2.0f - lineCount * lineHeight / 2.0f;
        }
        else if ((align & 0x8) != 0x0) {
            y = rect[1] + rect[3] - lineCount * lineHeight;
        }
        else {
            y = rect[1];
        }
        // Draws from lineBuilder, where wrapping has already placed its '\r' breaks.
        final int length = GameRenderer.lineBuilder.length();
        final float textureWidth = currentSprite.sprites[0].offsetX;
        final float textureHeight = currentSprite.sprites[0].offsetY;
        for (int j = 0; j < length; ++j) {
            int ch = GameRenderer.lineBuilder.charAt(j);
            if (ch == 38) {
                ++j;
                ch = GameRenderer.lineBuilder.charAt(j);
                if (ch != 38) {
                    final float[] tint = palette[ch - 48 & 0xF];
                    GLES20.glUniform4f(GameRenderer.currentProgram.width, tint[0], tint[1], tint[2], (color == null ? tint[3] : (tint[3] * color[3])));
                    continue;
                }
            }
            // each glyph has 8 entries: u, v, width, height, x offset, -, texture page, -
            short[] glyphs;
            int offset;
            // Codes above 384 use the extended table, indexed by the low 11 bits, when the font
            // has one. Otherwise offset 504 is glyph 63, which is '?'.
            if (ch > 384) {
                if (currentSprite.font.extendedGlyphs == null) {
                    glyphs = currentSprite.font.glyphTable;
                    offset = 504;
                }
                else {
                    glyphs = currentSprite.font.extendedGlyphs;
                    offset = (ch & 0x7FF) * 8;
                }
            }
            else {
                glyphs = currentSprite.font.glyphTable;
                // When the font has no accented glyphs, codes from 192 to 255 are mapped through
                // Sprite.accentMap and codes up to 384 draw as '?'.
                if (ch >= 192 && !currentSprite.font.accentsMapped) {
                    ch = ch < 256 ? Sprite.accentMap[ch - 192] : 63;
                }
                // The glyph record for code ch starts at ch × 8; 'A' (65) starts at 520.
                offset = ch * 8;
            }
            // Glyphs can sit on different texture pages. The page texture is rebound only when it
            // differs from the previous glyph's page.
            if (glyphs[offset + 6] != page) {
                page = glyphs[offset + 6];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentSprite.sprites[page].minX);
            }
            final float glyphWidth = glyphs[offset + 2];
            final float glyphHeight = glyphs[offset + 3];
            // '\r' is looked up in the glyph table like any other code, but only moves to the next
            // line and recomputes x from that line's width.
            if (ch == 13) {
                y += lineHeight;
                ++line;
                if ((align & 0x1) != 0x0) {
                    x = rect[0] + rect[2] / 2.0f - GameRenderer.lineWidths[line] / 2.0f;
                }
                else if ((align & 0x4) != 0x0) {
                    x = rect[0] + rect[2] - GameRenderer.lineWidths[line];
                }
                else {
                    x = rect[0];
                }
            }
            else {
                // The glyph's x offset (entry 4) shifts the quad, and the pen then moves to the
                // quad's right edge.
                final float glyphX = glyphs[offset + 4] * scale + x;
                GameRenderer.transform[0] = glyphWidth * scale;
                GameRenderer.transform[5] = glyphHeight * scale;
                GameRenderer.transform[12] = glyphX;
                GameRenderer.transform[13] = y;
                Matrix.multiply(GameRenderer.mvpMatrix, GameRenderer.viewMatrix, GameRenderer.transform);
                GLES20.glUniformMatrix4fv(GameRenderer.currentProgram.top, 1, false, GameRenderer.mvpMatrix, 0);
                // texmod maps the quad onto the glyph's pixel rectangle: entries 2 and 3 divided
                // by the texture size give the scale, and entries 0 and 1 give the offset.
                GLES20.glUniform4f(GameRenderer.currentProgram.height, glyphWidth / textureWidth, glyphHeight / textureHeight, glyphs[offset] / textureWidth, glyphs[offset + 1] / textureHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
                x = glyphWidth * scale + glyphX;
            }
        }
        // The height is the layout's lineCount × lineHeight. The caller's sprite is restored
        // before returning.
        final float height = lineCount * lineHeight;
        currentSprite = savedSprite;
        return height;
    }

    @Override
    public final int createTexture(final int x, final int y, final int width, final int height) {
        int shown;
        // While the game's own keyboard is in use (Renderer.paused clear), the pending input mode
        // is taken directly and 0 is returned. Otherwise the Android text field is opened on the
        // UI thread and 1 is returned.
        if (!paused) {
            GameRenderer.textInputMode = Game.inputFlags;
            shown = 0;
        }
        else {
            // DrawRequest carries the field rectangle to the UI thread, because Android views may
            // be changed only there.
            GameRenderer.activity.runOnUiThread(new DrawRequest(this, x, y, width, height));
            shown = 1;
        }
        return shown;
    }

    /**
     * Returns the index in textures of the texture called name, loading it if needed; group tags
     * the texture for setFilter. Off the render thread, only a lookup happens, and an unknown name
     * returns 0. On the render thread, a new GL id is generated, and the image is either queued
     * for loadStep or, when immediate is set, uploaded at once. A failed immediate upload also
     * returns 0.
     */
    @Override
    public final int loadTexture(final String name, final boolean immediate, final int group) {
        final boolean onRenderThread = Thread.currentThread() == GameRenderer.renderThread;
        int index = 0;
        boolean reuse;
        while (true) {
            if (index >= GameRenderer.textureCount) {
                reuse = false;
                index = 0;
                break;
            }
            final Placement placement = textures[index];
            if (!placement.name.equals(name)) {
                ++index;
                continue;
            }
            // A found entry is returned as it is, unless the call is on the render thread and the
            // entry was evicted (maxY below 0) or its GL id is no longer a texture.
            if (!onRenderThread || placement.maxY >= 0 && GLES20.glIsTexture(placement.minX)) {
                placement.minY = group;
                return index;
            }
            // known texture whose GL object was lost: reload it into the same slot
            reuse = true;
            break;
        }
        if (!onRenderThread) {
            return 0;
        }
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        Placement placement;
        // New entries take the next free slot, textureCount.
        if (!reuse) {
            index = GameRenderer.textureCount;
            placement = new Placement();
        }
        else {
            // When glGenTextures gives no id, the index of the lost entry is returned unchanged.
            if (ids[0] == 0) {
                return index;
            }
            placement = textures[index];
        }
        placement.name = name;
        placement.minX = ids[0];
        placement.minY = group;
        // Any other entry that holds the new id is marked evicted (-1), so no two entries share a
        // GL id.
        if (reuse) {
            for (int i = 0; i < GameRenderer.textureCount; ++i) {
                if (i != index && textures[i].minX == ids[0]) {
                    textures[i].minX = -1;
                    textures[i].maxY = -1;
                }
            }
        }
        if (!immediate) {
            // The queue is searched from loadHead to loadTail, so a texture already waiting is not
            // queued twice.
            boolean queued = false;
            for (int i = GameRenderer.loadHead; i < GameRenderer.loadTail; ++i) {
                if (GameRenderer.loadQueue[i] == placement) {
                    queued = true;
                    break;
                }
            }
            if (!queued) {
                queueTexture(placement);
            }
            textures[index] = placement;
            if (!reuse) {
                ++GameRenderer.textureCount;
            }
            return index;
        }
        if (uploadTexture(placement)) {
            textures[index] = placement;
            if (!reuse) {
                ++GameRenderer.textureCount;
            }
        }
        else {
            // On a failed upload the new GL id is deleted and the slot is not counted.
            GLES20.glDeleteTextures(1, ids, 0);
            index = 0;
        }
        return index;
    }

    /**
     * Reads name + '.bin' from app-private storage. With a null buffer, it returns the byte count
     * that available() reports. Otherwise it fills buffer with a single read and returns the
     * number of bytes read. -1 means the file could not be opened or read.
     */
    @Override
    public final int createTextureFromBytes(final String name, final byte[] buffer) {
        int available;
        try {
            final FileInputStream openFileInput = GameRenderer.appContext.openFileInput(name + ".bin");
            if (buffer == null) {
                available = openFileInput.available();
                openFileInput.close();
            }
            else {
                available = openFileInput.read(buffer);
                openFileInput.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            available = -1;
        }
        return available;
    }

    /**
     * When step is true, processes one queued load per call. Returns progress from 1 to 100, or 0
     * when the queue is empty. Example: with 10 queued and 5 done, progress is 5 × 99 / 10 + 1 =
     * 50. After the last load it is 10 × 99 / 10 + 1 = 100, and the next call resets the queue and
     * returns 0. With step false, it only reports progress.
     */
    @Override
    public final int loadStep(final boolean step) {
        int progress = 0;
        if (GameRenderer.loadHead >= GameRenderer.loadTail) {
            GameRenderer.loadTail = 0;
            GameRenderer.loadHead = 0;
        }
        else {
            if (step) {
                final Placement placement = GameRenderer.loadQueue[GameRenderer.loadHead];
                // A nonzero maxX marks a sound entry. With bit 0x20000 set, the id is stored in
                // soundIds[maxX & 0xFF]. Otherwise it is stored in soundGroupIds, with the group
                // taken from bits 8 to 15 and the index from bits 0 to 7.
                if (placement.maxX != 0) {
                    int load = -1;
                    try {
                        final AssetFileDescriptor openRawResourceFd = GameRenderer.resources.openRawResourceFd(resourceId(placement.name));
                        // load stays -1 if the resource cannot be opened, which records the sound
                        // as failed.
                        load = GameRenderer.soundPool.load(openRawResourceFd, 1);
                        openRawResourceFd.close();
                    }
                    catch (Exception ex) {}
                    if ((placement.maxX & 0x20000) != 0x0) {
                        GameRenderer.soundIds[placement.maxX & 0xFF] = load;
                    }
                    else {
                        GameRenderer.soundGroupIds[placement.maxX >> 8 & 0xFF][placement.maxX & 0xFF] = load;
                    }
                }
                else {
                    uploadTexture(placement);
                }
                // The slot is cleared, so the queue holds no reference to the entry once it is
                // loaded.
                GameRenderer.loadQueue[GameRenderer.loadHead] = null;
                ++GameRenderer.loadHead;
            }
            progress = GameRenderer.loadHead * 99 / GameRenderer.loadTail + 1;
        }
        return progress;
    }

    /**
     * Opens an app-private file, appending to it or replacing it. The caller closes the stream.
     */
    @Override
    public final OutputStream openOutput(final String name, final boolean append) {
        FileOutputStream openFileOutput;
        try {
            // Null is returned if the file cannot be opened.
            openFileOutput = GameRenderer.appContext.openFileOutput(name, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            openFileOutput = null;
        }
        return openFileOutput;
    }

    /**
     * Draws a width × height rectangle in screen space with its corner at (x, y). Flags 5376
     * select program 5376 >> 8 = 21 with alpha blending (bit 0x1 clear). Vertex 4 selects the
     * 0-to-1 quad, and the texture bound last stays bound.
     */
    @Override
    public final void drawQuad(final float x, final float y, final float width, final float height, final float[] color) {
        GameRenderer.transform[0] = width;
        GameRenderer.transform[5] = height;
        GameRenderer.transform[12] = x;
        GameRenderer.transform[13] = y;
        GameRenderer.transform[14] = 0.0f;
        Matrix.multiply(GameRenderer.mvpMatrix, GameRenderer.viewMatrix, GameRenderer.transform);
        drawTexturedQuad(5376, color, null, null, 4);
    }

    /**
     * Draws texture index as a world-space sprite of width × height centred on (x, y, z), measured
     * from the position in spriteSizes[0]. x is offset directly, while y and z are negated. With a
     * nonzero angle, the unit quad is scaled, then rotated about its centre, then moved; without
     * one, a single scale-and-move matrix is used. projection is applied in both cases.
     */
    @Override
    public final void drawSprite(final int index, final float x, final float y, final float z, final float width, final float height, final float[] region, final float angle, final float[] color, final int flags) {
        final Placement placement = textures[index];
        final float posX = x - spriteSizes[0][0];
        final float posY = spriteSizes[0][1] + -y;
        final float posZ = spriteSizes[0][2] + -z;
        if (angle != 0.0f) {
            final float[] rotation = GameRenderer.rotMatrix;
            for (int i = 0; i < 16; ++i) {
                rotation[i] = 0.0f;
            }
            rotation[0] = 1.0f;
            rotation[5] = 1.0f;
            rotation[10] = 1.0f;
            rotation[15] = 1.0f;
            GameRenderer.transform[0] = width;
            GameRenderer.transform[5] = height;
            GameRenderer.transform[12] = 0.0f;
            GameRenderer.transform[13] = 0.0f;
            GameRenderer.transform[14] = 0.0f;
            // Degrees to radians: 90 gives π/2, so sin is 1, cos is 0, and the quad turns a
            // quarter turn.
            final float radians = (float) (angle * 3.141592653589793 / 180.0);
            final float sin = (float) Math.sin(radians);
            final float cos = (float) Math.cos(radians);
            GameRenderer.rotMatrix[0] = cos;
            GameRenderer.rotMatrix[1] = -sin;
            GameRenderer.rotMatrix[4] = sin;
            GameRenderer.rotMatrix[5] = cos;
            // Scaling is applied before rotation, so a non-square sprite keeps its proportions
            // while it turns.
            Matrix.multiply(GameRenderer.tmpMatrix, GameRenderer.rotMatrix, GameRenderer.transform);
            // The translation is written after the rotation, so the sprite pivots about its own
            // centre.
            GameRenderer.tmpMatrix[12] = posX;
            GameRenderer.tmpMatrix[13] = posY;
            GameRenderer.tmpMatrix[14] = posZ;
            Matrix.multiply(GameRenderer.mvpMatrix, GameRenderer.projection, GameRenderer.tmpMatrix);
        }
        else {
            GameRenderer.transform[0] = width;
            GameRenderer.transform[5] = height;
            GameRenderer.transform[12] = posX;
            GameRenderer.transform[13] = posY;
            GameRenderer.transform[14] = posZ;
            Matrix.multiply(GameRenderer.mvpMatrix, GameRenderer.projection, GameRenderer.transform);
        }
        drawTexturedQuad(flags, color, region, placement, 0);
    }

    /**
     * Starts looping raw resource 'm' + track. Mode 1, or a music level (Game.player.losses) of 0,
     * stops playback. Mode 2 while music is playing restarts from the beginning without reloading.
     * Volume is 0.2 per level step, so level 5 gives full volume 1.0. Errors during loading are
     * ignored, and the player stays silent.
     */
    @Override
    public final void playMusic(final int track, final int mode) {
        if (GameRenderer.musicPlayer == null) {
            GameRenderer.musicPlayer = new MediaPlayer();
        }
        if (mode != 1 && Game.player.losses != 0) {
            if (mode == 2 && GameRenderer.musicPlayer.isPlaying()) {
                GameRenderer.musicPlayer.seekTo(0);
            }
            else {
                final float volume = Game.player.losses * 0.2f;
                try {
                    // reset returns the reused player to idle, so a new data source can be set.
                    GameRenderer.musicPlayer.reset();
                    final int id = resourceId("m" + track);
                    final AssetFileDescriptor descriptor = GameRenderer.resources.openRawResourceFd(id);
                    GameRenderer.musicPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();
                    GameRenderer.musicPlayer.setLooping(true);
                    GameRenderer.musicPlayer.setOnCompletionListener(null);
                    GameRenderer.musicPlayer.setVolume(volume, volume);
                    GameRenderer.musicPlayer.prepare();
                    GameRenderer.musicPlayer.start();
                }
                catch (Exception ex) {}
            }
        }
        else if (GameRenderer.musicPlayer.isPlaying()) {
            GameRenderer.musicPlayer.stop();
        }
    }

    /**
     * Loads (load true) or unloads the sounds of group, one per number in Game.abilityIds[group].
     * Loading queues each missing sound for loadStep under the lower-cased code plus a three-digit
     * number plus '.mp3'; number 7 gives '007'. Unloading frees every entry in SoundPool and marks
     * it -1. An empty group does nothing.
     */
    @Override
    public final void setFlagState(final int group, final boolean load) {
        final int[][] groups = Game.abilityIds;
        // The outer array is sized once from Game.abilityIds. Each group's array is created on
        // first use, with every entry set to -1.
        if (GameRenderer.soundGroupIds == null) {
            GameRenderer.soundGroupIds = new int[groups.length][];
        }
        if (groups[group].length != 0) {
            if (GameRenderer.soundGroupIds[group] == null) {
                GameRenderer.soundGroupIds[group] = new int[groups[group].length];
                for (int i = 0; i < GameRenderer.soundGroupIds[group].length; ++i) {
                    GameRenderer.soundGroupIds[group][i] = -1;
                }
            }
            for (int i = 0; i < groups[group].length; ++i) {
                if (load) {
                    if (GameRenderer.soundGroupIds[group][i] < 0) {
                        final int number = groups[group][i];
                        final String suffix = number < 10 ? "00" + number : number < 100 ? "0" + number : "" + number;
                        final Placement placement = new Placement();
                        placement.name = Game.abilityCodes[group].toLowerCase() + suffix + ".mp3";
                        // Group sounds are keyed 0x10000 | group << 8 | index, for example group
                        // 2, index 5 gives 0x10205. loadStep masks both parts with 0xFF, so group
                        // and index must each stay below 256.
                        placement.maxX = 0x10000 | group << 8 | i;
                        queueTexture(placement);
                    }
                }
                else {
                    GameRenderer.soundPool.unload(GameRenderer.soundGroupIds[group][i]);
                    GameRenderer.soundGroupIds[group][i] = -1;
                }
            }
        }
    }

    /**
     * Draws texture index into rect (x, y, width, height) in screen space, with the rect's corner
     * as origin. Evicted textures (maxY below 0) are skipped silently.
     */
    @Override
    public final void drawQuadBatch(final int index, final float[] rect, final float[] region, final float[] color, final int flags) {
        final Placement placement = textures[index];
        if (placement.maxY >= 0) {
            GameRenderer.transform[0] = rect[2];
            GameRenderer.transform[5] = rect[3];
            GameRenderer.transform[12] = rect[0];
            GameRenderer.transform[13] = rect[1];
            GameRenderer.transform[14] = 0.0f;
            Matrix.multiply(GameRenderer.mvpMatrix, GameRenderer.viewMatrix, GameRenderer.transform);
            drawTexturedQuad(flags, color, region, placement, 4);
        }
    }

    /**
     * Saves the session's String properties to SharedPreferences through writePrefs.
     */
    @Override
    public final void addResource(final PlayerSession playerSession) {
        writePrefs(playerSession.properties);
    }

    /**
     * Sets up the activity and the GL view. It must run before the surface exists, because it
     * installs this object as the GLSurfaceView renderer. Flag 0x4 uses a fixed render size and is
     * set here automatically when a 'RESOL' preference is saved; 0x2 skips controller setup; 0x1
     * allows the Bluetooth prompt. Throws when the device lacks OpenGL ES 2.0.
     */
    public final void initRenderer(final Activity activity, final GameRenderer gameRenderer, int flags) {
        if (((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion < 131072) {
            throw new RuntimeException("OpenGL ES 2.0 not supported.\r\nGame can not run on this device.");
        }
        GameRenderer.activity = activity;
        GameRenderer.displayMetrics = new DisplayMetrics();
        GameRenderer.activity.requestWindowFeature(1);
        GameRenderer.activity.getWindow().setFlags(1024, 1024);
        GameRenderer.activity.getWindowManager().getDefaultDisplay().getMetrics(GameRenderer.displayMetrics);
        GameRenderer.resources = GameRenderer.activity.getResources();
        GameRenderer.appContext = GameRenderer.activity.getApplicationContext();
        GameRenderer.prefs = GameRenderer.activity.getSharedPreferences("Norvovia", 0);
        GameRenderer.packageName = GameRenderer.appContext.getPackageName();
        GameRenderer.renderer = gameRenderer;
        // Keeps the current client version when the package info cannot be read.
        String versionName = GameClient.clientVersion;
        try {
            versionName = GameRenderer.activity.getPackageManager().getPackageInfo(GameRenderer.packageName, 0).versionName;
        }
        catch (Exception ex) {}
        int count = 0;
        boolean nativeListed = false;
        // Lists selectable resolutions that keep the display's aspect ratio and fit on it. A
        // 1920x1080 display with width 1280 gives 1080 × 1280 / 1920 = 720, so '1280x720'. The
        // native size is added if it is missing, and an empty string ends the list.
        for (int i = 0; i < resolutionWidths.length; ++i) {
            final int width = resolutionWidths[i];
            final int height = GameRenderer.displayMetrics.heightPixels * width / GameRenderer.displayMetrics.widthPixels;
            if (width <= GameRenderer.displayMetrics.widthPixels && height <= GameRenderer.displayMetrics.heightPixels) {
                resolutionNames[count] = width + "x" + height;
                ++count;
            }
            if (width == GameRenderer.displayMetrics.widthPixels && height == GameRenderer.displayMetrics.heightPixels) {
                nativeListed = true;
            }
        }
        if (!nativeListed) {
            resolutionNames[count] = GameRenderer.displayMetrics.widthPixels + "x" + GameRenderer.displayMetrics.heightPixels;
            ++count;
        }
        resolutionNames[count] = "";
        // A saved 'WxH' value is split at the 'x'. A value with no 'x', or one starting with it,
        // is ignored.
        final String savedResolution = GameRenderer.prefs.getString("RESOL", "");
        int separator = savedResolution.indexOf(120);
        if (separator > 0 && (flags & 0x4) == 0x0) {
            flags |= 0x4;
            screenWidth = Integer.parseInt(savedResolution.substring(0, separator));
            ++separator;
            screenHeight = Integer.parseInt(savedResolution.substring(separator));
        }
        if ((flags & 0x4) == 0x0) {
            screenWidth = GameRenderer.displayMetrics.widthPixels;
            screenHeight = GameRenderer.displayMetrics.heightPixels;
            dpiX = GameRenderer.displayMetrics.xdpi;
            dpiY = GameRenderer.displayMetrics.ydpi;
        }
        else {
            // With a fixed render size, the DPI is scaled to that size; 400 dpi on a 1920-pixel
            // display rendered at 1280 gives 266.7.
            dpiX = GameRenderer.displayMetrics.xdpi * Renderer.screenWidth / GameRenderer.displayMetrics.widthPixels;
            dpiY = GameRenderer.displayMetrics.ydpi * Renderer.screenHeight / GameRenderer.displayMetrics.heightPixels;
        }
        // scaleX and scaleY convert display pixels to surface pixels, and are used for topOffset.
        this.scaleX = (float) screenWidth / GameRenderer.displayMetrics.widthPixels;
        this.scaleY = (float) screenHeight / GameRenderer.displayMetrics.heightPixels;
        GameClient.clientVersion = versionName;
        pendingText = screenWidth + "x" + screenHeight;
        // Screens up to 480 pixels tall get a keyHeight of 128; taller screens get 108.
        keyHeight = ((screenHeight <= 480) ? 128 : 108);
        setFlags2("MT");
        controllerLabel = "Gamepad";
        // The 'LANG' preference takes precedence over the device language.
        Arena.player.language = normalizeLanguage(GameRenderer.prefs.getString("LANG", Locale.getDefault().getLanguage()));
        setLanguage(Arena.player.language);
        (GameRenderer.surfaceView = new TouchSurfaceView(GameRenderer.activity)).setEGLContextClientVersion(2);
        // false requests a configuration without a depth buffer.
        GameRenderer.surfaceView.setEGLConfigChooser(false);
        if ((flags & 0x4) != 0x0) {
            // The surface buffer is fixed at the chosen resolution, and the system scales it to
            // the view.
            GameRenderer.surfaceView.getHolder().setFixedSize(Renderer.screenWidth, screenHeight);
        }
        GameRenderer.surfaceView.setRenderer(this);
        GameRenderer.surfaceView.setRenderMode(1);
        GameRenderer.activity.setContentView(GameRenderer.surfaceView);
        GameRenderer.surfaceView.setFocusable(true);
        GameRenderer.surfaceView.setFocusableInTouchMode(true);
        GameRenderer.surfaceView.requestFocus();
        if ((flags & 0x2) == 0x0) {
            boolean mogaReady;
            // The Controller library is used only when its service is running and init succeeds.
            // Then the game keys are mapped to gamepad key codes.
            if (!isServiceRunning("pivot.mogapgp")) {
                mogaReady = false;
            }
            else if ((GameRenderer.controller = Controller.getInstance(GameRenderer.activity)) != null && GameRenderer.controller.init()) {
                GameRenderer.controller.allowNewConnections();
                // A getState(4) value of 1 selects the first button layout below; any other value
                // selects the second, which has 10 button rects instead of 12.
                final int state = GameRenderer.controller.getState(4);
                Renderer.keyLeft = KeyEvent.KEYCODE_DPAD_LEFT;
                Renderer.keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
                Renderer.keyUp = KeyEvent.KEYCODE_DPAD_UP;
                Renderer.keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
                Renderer.keyA = KeyEvent.KEYCODE_BUTTON_A;
                Renderer.keyB = KeyEvent.KEYCODE_BUTTON_B;
                Renderer.keyX = KeyEvent.KEYCODE_BUTTON_X;
                Renderer.keyY = KeyEvent.KEYCODE_BUTTON_Y;
                Renderer.keyL1 = KeyEvent.KEYCODE_BUTTON_L1;
                Renderer.keyR1 = KeyEvent.KEYCODE_BUTTON_L2;
                Renderer.keyL2 = KeyEvent.KEYCODE_BUTTON_R1;
                Renderer.keyR2 = KeyEvent.KEYCODE_BUTTON_R2;
                Renderer.keyMenu = KeyEvent.KEYCODE_BUTTON_START;
                Renderer.keyBack = KeyEvent.KEYCODE_BUTTON_SELECT;
                Renderer.buttonNames = new String[] { "D-Pad Left", "D-Pad Right", "D-Pad Up", "D-Pad Down", "A Button", "B Button", "X Button", "Y Button", "L1", "R1", "L2", "R2", "Select", "Start" };
                Renderer.buttonDescriptions = new String[] { "", "", "Left", "Right", "Jump", "Crouch", "(SL) Slash", "(BS) Big Slash", "(K) Kick", "(PW) Throw", "Recovery", "Taunt", "Meditate", "Pause", "Options", "", "", "" };
                switch (state) {
                    case 1: {
                        Renderer.keyboardNames = new String[] { "Moga Pro" };
                        Renderer.keyboardIds = new String[] { "MOGAPRO" };
                        Renderer.maskA = new int[][] { new int[] { 0, 99, 96, 100, 97, 21, 22, 19, 20, 103, 102, 105, 108, 109 } };
                        Renderer.buttonRects = new float[][] { { 10.0f, 74.0f, 44.0f, 18.0f }, { 252.0f, 76.0f, 70.0f, 10.0f }, { 252.0f, 62.0f, 70.0f, 10.0f }, { 252.0f, 45.0f, 70.0f, 10.0f }, { 252.0f, 54.0f, 70.0f, 10.0f }, { 40.0f, 22.0f, 35.0f, 10.0f }, { 50.0f, 8.0f, 40.0f, 12.0f }, { 238.0f, 24.0f, 40.0f, 10.0f }, { 222.0f, 8.0f, 40.0f, 10.0f }, { 192.0f, 150.0f, 40.0f, 10.0f }, { 80.0f, 150.0f, 40.0f, 10.0f }, { 258.0f, 98.0f, 40.0f, 10.0f } };
                        Renderer.defaultKeyCodes = new int[] { 0, 96, 97, 99, 100, 102, 104, 103, 105, 108, 109, -1 };
                        break;
                    }
                    default: {
                        Renderer.keyboardNames = new String[] { "Moga" };
                        Renderer.keyboardIds = new String[] { "MOGA" };
                        Renderer.maskA = new int[][] { new int[] { 0, 99, 96, 100, 97, 21, 22, 19, 20, 0, 105, 104, 108, 109 } };
                        Renderer.buttonRects = new float[][] { { 10.0f, 72.0f, 50.0f, 10.0f }, { 245.0f, 87.0f, 70.0f, 10.0f }, { 245.0f, 75.0f, 70.0f, 10.0f }, { 245.0f, 53.0f, 70.0f, 10.0f }, { 245.0f, 63.0f, 70.0f, 10.0f }, { 50.0f, 8.0f, 50.0f, 10.0f }, { 224.0f, 8.0f, 40.0f, 10.0f }, { 148.0f, 145.0f, 50.0f, 10.0f }, { 32.0f, 94.0f, 50.0f, 10.0f }, { 245.0f, 105.0f, 50.0f, 10.0f } };
                        Renderer.defaultKeyCodes = new int[] { 0, 96, 97, 99, 100, 104, 105, 108, 109, -1 };
                        break;
                    }
                }
                Renderer.activePlayer = 0;
                Renderer.playerCount = 1;
                Renderer.shortLabels = new String[] { "", "A", "B", "X", "Y", "LEFT", "RIGHT", "UP", "DOWN" };
                Renderer.escLabel = "B Button";
                Renderer.spaceLabel = "Select";
                // maskB starts as a copy of maskA; both are one-player tables.
                Renderer.maskB = new int[1][maskA[0].length];
                System.arraycopy(maskA[0], 0, maskB[0], 0, maskA[0].length);
                mogaReady = true;
            }
            else {
                GameRenderer.controller = null;
                mogaReady = false;
            }
            // Without the controller, the same key fields get default Android gamepad codes, with
            // menu and back mapped to KEYCODE_MENU and KEYCODE_BACK.
            if (!mogaReady) {
                Renderer.activePlayer = 0;
                Renderer.playerCount = 1;
                Renderer.shortLabels = new String[] { "", "A", "B", "X", "Y", "LEFT", "RIGHT", "UP", "DOWN" };
                Renderer.escLabel = "B Button";
                Renderer.spaceLabel = "Select";
                Renderer.keyLeft = KeyEvent.KEYCODE_DPAD_LEFT;
                Renderer.keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
                Renderer.keyUp = KeyEvent.KEYCODE_DPAD_UP;
                Renderer.keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
                Renderer.keyA = KeyEvent.KEYCODE_BUTTON_A;
                Renderer.keyB = KeyEvent.KEYCODE_BUTTON_B;
                Renderer.keyX = KeyEvent.KEYCODE_BUTTON_X;
                Renderer.keyY = KeyEvent.KEYCODE_BUTTON_Y;
                Renderer.keyL1 = KeyEvent.KEYCODE_BUTTON_L1;
                Renderer.keyR1 = KeyEvent.KEYCODE_BUTTON_L2;
                Renderer.keyL2 = KeyEvent.KEYCODE_BUTTON_R1;
                Renderer.keyR2 = KeyEvent.KEYCODE_BUTTON_R2;
                Renderer.keyMenu = KeyEvent.KEYCODE_MENU;
                Renderer.keyBack = KeyEvent.KEYCODE_BACK;
                Renderer.keyboardNames = new String[] { "1" };
                Renderer.keyboardIds = new String[] { "CONTR" };
                Renderer.maskA = new int[][] { new int[] { 0, 99, 96, 100, 97, 21, 22, 19, 20, 0, 0, 0, 82, 4 } };
                Renderer.buttonNames = new String[] { "D-Pad Left", "D-Pad Right", "D-Pad Up", "D-Pad Down", "A Button", "B Button", "X Button", "Y Button", "L1", "R1", "L2", "R2", "Back", "Menu" };
                Renderer.maskB = new int[1][maskA[0].length];
                System.arraycopy(maskA[0], 0, maskB[0], 0, maskA[0].length);
            }
            else if ((flags & 0x1) != 0x0 && !this.bluetoothPrompted && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                new Handler().postDelayed(new DiscoverableRequest(this), 500L);
                this.bluetoothPrompted = true;
            }
        }
        // API 9 and below set Compat.legacyApi and turn off GameClient.evenMode.
        Compat.legacyApi = Build.VERSION.SDK_INT <= 9;
        if (GameClient.evenMode && Compat.legacyApi) {
            GameClient.evenMode = false;
        }
        GameClient.uuid = deviceUuid();
    }

    /**
     * Shows an Android text field with an OK or Send button over the GL view, or closes it when
     * text is null. Coordinates are given in a 320 × 240 layout and scaled to the view; on a 1280
     * × 960 view, x 40 becomes 160. Nothing happens while any overlay exists. Clicks on the button
     * go to onClick.
     */
    public final void openChatInput(final String text, final int x, final int y, final int width, final int height, final int mode) {
        if (text == null) {
            closeChatInput();
        }
        else if (GameRenderer.videoLayout == null) {
            final int viewWidth = GameRenderer.surfaceView.getWidth();
            final int viewHeight = GameRenderer.surfaceView.getHeight();
            final int left = x * viewWidth / 320;
            final int top = y * viewHeight / 240;
            final int fieldWidth = width * viewWidth / 320;
            final int fieldHeight = height * viewHeight / 240;
            // The button sits at the right end of the rectangle, with a width of min(200, 30% of
            // the field width); an 800-pixel field gives 200.
            final int buttonWidth = Math.min(200, fieldWidth * 3 / 10);
            GameRenderer.videoLayout = new RelativeLayout(GameRenderer.activity);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            GameRenderer.videoLayout.setLayoutParams(layoutParams);
            GameRenderer.textInputMode = mode;
            GameRenderer.chatInput = new EditText(GameRenderer.activity);
            GameRenderer.chatInput.setText(text);
            GameRenderer.chatInput.setSingleLine(true);
            // Bits 0x18 give a password field with a 'Password' hint, and take precedence over
            // bits 0x2 and 0x1.
            if ((mode & 0x18) != 0x0) {
                GameRenderer.chatInput.setHint("Password");
                GameRenderer.chatInput.setInputType(129);
            }
            else if ((mode & 0x2) != 0x0) {
                GameRenderer.chatInput.setHint("FighterTag");
            }
            else if ((mode & 0x1) != 0x0) {
                GameRenderer.chatInput.setInputType(1);
            }
            GameRenderer.chatInput.requestFocus();
            final RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(fieldWidth - buttonWidth, fieldHeight);
            layoutParams2.leftMargin = left;
            layoutParams2.topMargin = top;
            GameRenderer.videoLayout.addView(GameRenderer.chatInput, layoutParams2);
            GameRenderer.chatButton = new Button(GameRenderer.activity);
            GameRenderer.chatButton.setText(((mode & 0x1) != 0x0) ? "Send" : "OK");
            GameRenderer.chatButton.setOnClickListener(this);
            final RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(buttonWidth, fieldHeight);
            layoutParams3.leftMargin = left + fieldWidth - buttonWidth;
            layoutParams3.topMargin = top;
            GameRenderer.videoLayout.addView(GameRenderer.chatButton, layoutParams3);
            GameRenderer.activity.addContentView(GameRenderer.videoLayout, new ViewGroup.LayoutParams(viewWidth, viewHeight));
        }
    }

    @Override
    public boolean addBatch(final Achievement achievement) {
        return false;
    }

    /**
     * Stops and releases both players before finishing the activity. renderState -1 stops
     * onDrawFrame from running game frames.
     */
    @Override
    public final void quit() {
        if (GameRenderer.musicPlayer != null) {
            GameRenderer.musicPlayer.stop();
            GameRenderer.musicPlayer.release();
            GameRenderer.musicPlayer = null;
        }
        if (GameRenderer.videoPlayer != null) {
            GameRenderer.videoPlayer.stop();
            GameRenderer.videoPlayer.release();
            GameRenderer.videoPlayer = null;
        }
        GameRenderer.activity.finish();
        GameRenderer.renderState = -1;
    }

    /**
     * Plays a sound number at a volume of 0.25 per sound level (Game.player.wins), so level 4 is
     * full volume. Playing a sound again stops its previous stream first, so each sound has at
     * most one tracked stream.
     */
    @Override
    public final void playEffect(final int sound) {
        final int soundSlot = findSoundSlot(sound);
        if (soundSlot >= 0) {
            final float volume = 0.25f * Game.player.wins;
            final Integer streamId = GameRenderer.streamIds.get(soundSlot);
            if (streamId != null) {
                GameRenderer.soundPool.stop(streamId);
            }
            GameRenderer.streamIds.put(soundSlot, GameRenderer.soundPool.play(soundSlot, volume, volume, 1, 0, 1.0f));
        }
    }

    /**
     * Runs one game step: input, then either the Billing menu or the arena, then the UI and
     * Game.renderFrame. With render false, the step updates state without clearing the screen or
     * drawing the scene and UI.
     */
    public final void drawFrame(final boolean render) {
        updateInput();
        if (render) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (Billing.isActive()) {
            Billing.drawMenu();
        }
        else {
            // renderState 1, set after setup or by endFrame, resets the match once and moves on to
            // 2.
            if (GameRenderer.renderState == 1) {
                Arena.resetMatch(true);
                GameRenderer.renderState = 2;
            }
            Arena.updateFight();
            if (render) {
                Arena.drawScene();
            }
        }
        if (render) {
            renderUi();
        }
        Game.renderFrame();
    }

    /**
     * Loads every String preference into the session's properties, overwriting keys with the same
     * name. Returns true even when reading fails.
     */
    @Override
    public final boolean removeResource(final PlayerSession playerSession) {
        final Hashtable settings = playerSession.properties;
        try {
            final Map<String, ?> all = GameRenderer.prefs.getAll();
            final Object[] keys = all.keySet().toArray();
            for (int i = 0; i < keys.length; ++i) {
                final String key = (String) keys[i];
                final Object value = all.get(key);
                if (value != null && value instanceof String) {
                    settings.put(key, (String) value);
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Opens raw resource s, or, when s contains '/', an entry inside a zip stored as a raw
     * resource. For example, 'pack/img.png' opens raw resource pack and returns the stream
     * positioned at the entry named img.png, compared without regard to case. Returns null when
     * the entry is absent or opening fails.
     */
    @Override
    public final InputStream openStream(final String s) {
        ZipInputStream zipInputStream = null;
        try {
            // "archive/entry" reads an entry from a zipped raw resource
            final int index = s.indexOf(47);
            if (index < 0) {
                return GameRenderer.resources.openRawResource(resourceId(s));
            }
            final InputStream openRawResource = GameRenderer.resources.openRawResource(resourceId(s.substring(0, index)));
            zipInputStream = new ZipInputStream(openRawResource);
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            final String entryName = s.substring(index + 1);
            for (; nextEntry != null; nextEntry = zipInputStream.getNextEntry()) {
                if (nextEntry.getName().equalsIgnoreCase(entryName)) {
                    // The ZipInputStream itself is returned, so reading it yields only that entry,
                    // and closing it closes the resource.
                    return zipInputStream;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameLoader.closeQuietly(zipInputStream);
        return null;
    }

    /**
     * Finds textures whose GL id is no longer a texture, as after a lost GL context. Each one gets
     * a new id, its size is removed from textureMemory, and it is queued for reload.
     * onSurfaceCreated calls this first, so a recreated surface reloads every texture.
     */
    @Override
    public final void beginFrame() {
        for (int i = 0; i < GameRenderer.textureCount; ++i) {
            final Placement placement = textures[i];
            if (!GLES20.glIsTexture(placement.minX)) {
                final int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                GameRenderer.textureMemory -= placement.maxY;
                placement.minX = ids[0];
                queueTexture(placement);
            }
        }
    }

    /**
     * Stops the stream last started for the sound and forgets it.
     */
    @Override
    public final void stopEffect(final int sound) {
        final int soundSlot = findSoundSlot(sound);
        if (soundSlot >= 0) {
            final Integer streamId = GameRenderer.streamIds.remove(soundSlot);
            if (streamId != null) {
                GameRenderer.soundPool.stop(streamId);
            }
        }
    }

    @Override
    public final void endFrame() {
        // Setting renderState to 1 makes the next drawFrame reset the match.
        GameRenderer.renderState = 1;
    }

    /**
     * Stores s + '.mp4' as the video name and posts EngineCallback to the UI thread.
     */
    @Override
    public final void setMusicFile(final String s) {
        GameRenderer.videoName = s + ".mp4";
        GameRenderer.activity.runOnUiThread(new EngineCallback(this));
    }

    @Override
    public boolean isKeyDown(final int key) {
        return true;
    }

    @Override
    public final String getPlatform() {
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
                    final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        final InetAddress inetAddress = inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "127.0.0.1";
    }

    @Override
    public final void setFilter(final int group) {
        // Eviction happens only on the render thread and only when over budget. Evicted textures
        // get maxY -1, so drawQuadBatch skips them and loadTexture reloads them on the next
        // request.
        if (Thread.currentThread() == GameRenderer.renderThread && GameRenderer.textureMemory >= MAX_TEXTURE_MEMORY) {
            final int[] ids = new int[1];
            for (int i = 0; i < GameRenderer.textureCount; ++i) {
                final Placement placement = textures[i];
                // Only loaded entries of the given group (maxY of 0 or more) are freed; other
                // groups stay loaded even if the budget is still exceeded.
                if (placement.minY == group && placement.maxY >= 0) {
                    ids[0] = placement.minX;
                    GLES20.glDeleteTextures(1, ids, 0);
                    GameRenderer.textureMemory -= placement.maxY;
                    placement.minX = -1;
                    placement.maxY = -1;
                }
            }
        }
    }

    @Override
    public final void playSound(final String s) {
        Log.v("Norvovia", s);
    }

    /**
     * Returns the texture's pixel width, as uploadTexture recorded it in offsetX.
     */
    @Override
    public final int getTextureSize(final int index) {
        return (int) textures[index].offsetX;
    }

    /**
     * Returns the slot index of the first texture named name in textures, or 0 when none matches.
     */
    @Override
    public final int getStringWidth(final String name) {
        for (int i = 0; i < GameRenderer.textureCount; ++i) {
            if (textures[i].name.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public final String getLocale() {
        // Returns the device model string from Build.MODEL.
        return Build.MODEL;
    }

    @Override
    public final int getFrame() {
        return 0;
    }

    /**
     * Opens a file from app-private storage, and returns null when the file does not exist or
     * cannot be opened.
     */
    @Override
    public final InputStream openAsset(final String name) {
        FileInputStream openFileInput = null;
        try {
            openFileInput = GameRenderer.appContext.openFileInput(name);
        }
        catch (FileNotFoundException ex) {}
        catch (Exception ex) {}
        return openFileInput;
    }

    @Override
    public final void setFpsMode(final int fpsMode) {
        GameRenderer.fpsMode = fpsMode;
    }

    /**
     * Reports whether network type 0 is connected or, failing that, type 1. An exception counts as
     * offline.
     */
    @Override
    public boolean isOnline() {
        boolean connected;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) GameRenderer.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(0);
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
            else {
                final NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(1);
                connected = networkInfo2 != null && networkInfo2.isConnected();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            connected = false;
        }
        return connected;
    }

    /**
     * Opens s as a URI in a VIEW activity and always returns true.
     */
    @Override
    public final boolean fileExists(final String s) {
        GameRenderer.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
        return true;
    }

    @Override
    public final boolean supportsTouch() {
        return false;
    }

    @Override
    public final boolean supportsSound() {
        return false;
    }

    /**
     * Handles a key press for player 0 and reports whether the key was consumed.
     */
    public final boolean handleKeyPress(final int key) {
        boolean handled = true;
        // The game's own keyboard closes by clearing inputText (Keyboard.handleKey), and its mode with it.
        if (Game.player.inputText == null) {
            GameRenderer.textInputMode = 0;
        }
        // In text input, back posts a ResetTask to the UI thread and L1/L2 move the keyboard
        // cursor. Other keys fall through as unhandled.
        if (GameRenderer.textInputMode != 0) {
            if (key == KeyEvent.KEYCODE_BACK) {
                GameRenderer.activity.runOnUiThread(new ResetTask(this));
            }
            else if (key == KeyEvent.KEYCODE_BUTTON_L1) {
                Renderer.moveKeyboardCursor(5);
            }
            else if (key == KeyEvent.KEYCODE_BUTTON_L2) {
                Renderer.moveKeyboardCursor(6);
            }
            else {
                handled = false;
            }
        }
        else {
            if (Billing.focusIndex < 0) {
                // With no pending key, menu sends key 86 to Keyboard only in state 0 with debug
                // unlocked, otherwise action -13. Back sends action -12. Both report handled.
                if (key == KeyEvent.KEYCODE_MENU) {
                    if (Game.debugUnlocked && Billing.currentState == 0) {
                        Keyboard.pressKey(86, 0);
                        return handled;
                    }
                    Renderer.pressAction(0, -13);
                    return handled;
                }
                if (key == KeyEvent.KEYCODE_BACK) {
                    Renderer.pressAction(0, -12);
                    return handled;
                }
            }
            handled = Renderer.setPressed(key, 0, true);
        }
        return handled;
    }

    @Override
    public final boolean supportsVibration() {
        return false;
    }

    @Override
    public final boolean supportsSave() {
        return false;
    }

    @Override
    public final boolean isFullscreen() {
        return false;
    }

    /**
     * Called by the overlay button. Outside mode bit 0x1, text of three characters or fewer is
     * rejected: inputText becomes empty and the field stays open, so 'Bob' fails and 'Bobby'
     * passes. Otherwise, the text with accents stripped by GameLoader becomes
     * Game.player.inputText, the overlay closes, and key 10 goes to Keyboard.
     */
    @Override
    public void onClick(final View view) {
        String s;
        if (GameRenderer.chatInput != null) {
            s = GameRenderer.chatInput.getText().toString();
        }
        else {
            s = Game.player.inputText;
        }
        if ((GameRenderer.textInputMode & 0x1) == 0x0 && s.length() <= 3) {
            Game.player.inputText = "";
        }
        else {
            Game.player.inputText = GameLoader.stripAccents(s);
            closeChatInput();
            Keyboard.handleKey(10);
        }
    }

    /**
     * Per-frame GL callback: applies a pending viewport, polls the controller, runs game steps
     * through drawFrame, and paces the frame. No game work runs while renderState is 0 or below or
     * while a video plays.
     */
    @Override
    public void onDrawFrame(final GL10 gl10) {
        if (GameRenderer.viewportDirty) {
            // The viewport height leaves out topOffset, scaled to surface pixels.
            final int height = (int) (screenHeight - GameRenderer.topOffset * this.scaleY);
            GLES20.glViewport(0, 0, screenWidth, height);
            GameRenderer.viewportDirty = false;
        }
        // Refreshed every frame, so the GL-only paths in loadTexture and setFilter recognise the
        // current GL thread.
        GameRenderer.renderThread = Thread.currentThread();
        if (GameRenderer.renderState > 0 && GameRenderer.videoPlayer == null) {
            try {
                final Controller controller = GameRenderer.controller;
                pollController: {
                    if (controller != null) {
                        // As the status texts show, state 0 is handled as a lost connection and 1
                        // as a connection; each change rebuilds the flags, and the screen is kept
                        // on only while the gamepad is connected. State 2 only resets the flags
                        // and skips key polling for this frame.
                        final int state = controller.getState(1);
                        if (!textEnabled && state == 0) {
                            textEnabled = true;
                            chatEnabled = false;
                            Renderer.buildFlags();
                            controllerLabel = "Gamepad";
                            Game.setStatusText("Lost MOGA Connection", 500, 0);
                            TouchSurfaceView.instance.setKeepScreenOn(false);
                            if (!Billing.isState(0)) {
                                Billing.onAction(Billing.currentState);
                            }
                        }
                        else if (textEnabled && state == 1) {
                            textEnabled = false;
                            chatEnabled = true;
                            Renderer.buildFlags();
                            controllerLabel = keyboardNames[0];
                            controller.disallowNewConnections();
                            TouchSurfaceView.instance.setKeepScreenOn(true);
                            if (!Billing.isState(0)) {
                                if (!Billing.isState(17) && Game.promptText == null) {
                                    Game.setStatusText(controllerLabel + " Connected", 500, 0);
                                }
                                Billing.onAction(Billing.currentState);
                            }
                        }
                        else if (textEnabled && state == 0) {
                            controller.allowNewConnections();
                        }
                        else if (state == 2) {
                            textEnabled = true;
                            chatEnabled = false;
                            break pollController;
                        }
                        // Each mapped key is read into pressed[0], and axes 0 and 1 are read into
                        // the first player's axis values.
                        if (keyCodes != null) {
                            for (int i = 0; i < keyCodes.length; ++i) {
                                pressed[0][keyCodes[i]] = (controller.getKeyCode(keyCodes[i]) == 0);
                            }
                            axisValuesProtected[0][0] = controller.getAxisValue(0);
                            axisValuesProtected[0][1] = controller.getAxisValue(1);
                        }
                    }
                }
                // With frameCount set, frameCount + 1 logic steps run and only the last one
                // renders. The frame pacing below is skipped for these frames.
                if (frameCount > 0) {
                    for (int i = 0; i <= frameCount; ++i) {
                        drawFrame(i == frameCount);
                    }
                    Thread.yield();
                    return;
                }
                // At fpsMode 0 every step is drawn. Otherwise an unrendered step runs before a
                // rendered one, giving two steps per frame.
                drawFrame(GameRenderer.fpsMode == 0);
                if (GameRenderer.fpsMode != 0) {
                    drawFrame(true);
                }
                // Text left in Game.tmpText is drawn over the frame in the mini font, at size 0.7,
                // inside a 320 × 240 rect.
                if (Game.tmpText.length() > 0) {
                    GameLoader.startSound(Billing.fontMini);
                    GameLoader.drawTextAt(Game.tmpText.toString(), Game.tempRect(1.0f, 1.0f, 320.0f, 240.0f), null, 0, 0.7f);
                }
                Thread.yield();
                final long currentTimeMillis = System.currentTimeMillis();
                int frameMillis;
                // Target frame times are 15 ms at fpsMode 0 and 31 ms otherwise.
                if (GameRenderer.fpsMode == 0) {
                    frameMillis = 15;
                }
                else {
                    frameMillis = 31;
                }
                final long elapsed = currentTimeMillis - this.lastFrameTime;
                // measure the average frame time and offer to lower the load when the game runs slow
                if (elapsed < 250L && Billing.currentState == 0 && GameRenderer.loadHead >= GameRenderer.loadTail && Game.player.menuDepth == 0 && GameClient.gameState == 0) {
                    // Each sample is clamped to between frameMillis and 100 ms, so long pauses do
                    // not distort the average.
                    this.frameTimeSum += Math.max(frameMillis, Math.min(100L, elapsed));
                    this.frameSamples += 1L;
                    final int average = (int) (this.frameTimeSum / this.frameSamples);
                    // Every 800 samples (when the count reaches 799 modulo 800), an average above
                    // frameMillis + 2 leads to a prompt; at fpsMode 0 that means over 17 ms. Flag
                    // 0x2 records the first check, which prompts only when sound is on (wins above
                    // 0). Flag 0x4 records the 30 FPS prompt. Each flag lets its prompt appear at
                    // most once.
                    if ((Game.player.flags & 0x2) == 0x0 && this.frameSamples % 800L == 799L && average > frameMillis + 2) {
                        if (Game.player.wins > 0) {
                            Game.setPrompt(Game.localize("Game is running slow.\rDisable all sounds for speed?"), 100, 0, 50);
                            this.frameSamples = 0L;
                            this.frameTimeSum = 0L;
                        }
                        Game.player.flags |= 0x2;
                    }
                    else if ((Game.player.flags & 0x2) != 0x0 && (Game.player.flags & 0x4) == 0x0 && GameRenderer.fpsMode == 0 && this.frameSamples % 800L == 799L && average > frameMillis + 2) {
                        Game.setPrompt(Game.localize("Game is running slow.\rSwitch to \r30 FPS Mode?"), 200, 0, 50);
                        this.frameSamples = 0L;
                        this.frameTimeSum = 0L;
                        Game.player.flags |= 0x4;
                    }
                }
                else if (Billing.currentState == 1) {
                    this.frameSamples = 0L;
                    this.frameTimeSum = 0L;
                }
                // The rest of the frame budget is slept away; an elapsed time of 10 ms at fpsMode
                // 0 sleeps 5 ms.
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    }
                    catch (Exception ex) {}
                }
                this.lastFrameTime = System.currentTimeMillis();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Records the new surface size with topOffset taken off the height, and marks the viewport for
     * the next onDrawFrame.
     */
    @Override
    public void onSurfaceChanged(final GL10 gl10, final int width, final int height) {
        GameRenderer.screenWidth = width;
        screenHeight = (int) (height - GameRenderer.topOffset * this.scaleY);
        GameRenderer.viewportDirty = true;
    }

    /**
     * Runs on the GL thread for each new context. It queues lost textures, builds the quad buffers
     * and shader programs, resets GL state and matrices, and on first creation also sets up menus,
     * assets and sounds. On later creations (renderState above 0), only the GL resources are
     * rebuilt.
     */
    @Override
    public void onSurfaceCreated(final GL10 gl10, final EGLConfig eglConfig) {
        GameRenderer.renderThread = Thread.currentThread();
        this.beginFrame();
        // Two quads of four vertices with three floats each. Vertices 0 to 3 span -0.5 to 0.5
        // around the origin (drawSprite); vertices 4 to 7 span 0 to 1 (screen-space draws).
        GameRenderer.vertexBuffer = toFloatBuffer(new float[] { -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f });
        // Matching texture coordinates for both quads, two floats per vertex.
        GameRenderer.texCoordBuffer = toFloatBuffer(new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f });
        final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, "shaders/main.vsshader");
        // One program per iconNames entry, all sharing the main vertex shader. A program's index
        // in programs is the value draw flags select with flags >> 8.
        for (int i = 0; i < iconNames.length; ++i) {
            final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, "shaders/" + iconNames[i] + ".psshader");
            final Bounds[] programs = GameRenderer.programs;
            final Bounds bounds = new Bounds();
            final int glCreateProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(glCreateProgram, vertexShader);
            GLES20.glAttachShader(glCreateProgram, fragmentShader);
            GLES20.glLinkProgram(glCreateProgram);
            GLES20.glGetProgramiv(glCreateProgram, GLES20.GL_LINK_STATUS, new int[1], 0);
            final String glGetProgramInfoLog = GLES20.glGetProgramInfoLog(glCreateProgram);
            if (glGetProgramInfoLog != null && glGetProgramInfoLog.length() > 0) {
                Log.v("Link Shader " + fragmentShader, glGetProgramInfoLog);
            }
            // Uniform locations are cached in a Bounds: left holds the program, top uMVPMatrix,
            // width color, height texmod, dx p0 and dy p1. A missing uniform gives -1.
            bounds.left = glCreateProgram;
            bounds.top = GLES20.glGetUniformLocation(glCreateProgram, "uMVPMatrix");
            bounds.width = GLES20.glGetUniformLocation(glCreateProgram, "color");
            bounds.height = GLES20.glGetUniformLocation(glCreateProgram, "texmod");
            bounds.dx = GLES20.glGetUniformLocation(glCreateProgram, "p0");
            bounds.dy = GLES20.glGetUniformLocation(glCreateProgram, "p1");
            programs[i] = bounds;
        }
        // Attribute locations come from program 0 and are bound once here, so every program is
        // used with these same locations.
        GameRenderer.positionLoc = GLES20.glGetAttribLocation(GameRenderer.programs[0].left, "vPosition");
        GameRenderer.texCoordLoc = GLES20.glGetAttribLocation(GameRenderer.programs[0].left, "vTexCoord");
        GLES20.glVertexAttribPointer(GameRenderer.positionLoc, 3, GLES20.GL_FLOAT, false, 12, GameRenderer.vertexBuffer);
        GLES20.glEnableVertexAttribArray(GameRenderer.positionLoc);
        GLES20.glVertexAttribPointer(GameRenderer.texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GameRenderer.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(GameRenderer.texCoordLoc);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // On a fresh start with no textures, 'white' takes slot 0, which is also the index
        // loadTexture returns when it cannot load.
        GameRenderer.renderer.loadTexture("white", true, 0);
        GameRenderer.blendMode = 0;
        GameRenderer.currentProgram = GameRenderer.programs[0];
        GLES20.glUseProgram(GameRenderer.programs[0].left);
        // halfWidth is tan(fov / 2); a Game.fovDegrees of 90 gives 1.0, and halfHeight 0.75 keeps
        // a 4:3 shape.
        final float halfWidth = (float) (Math.tan(Game.fovDegrees / 360.0 * 3.141592653589793) * 1.0);
        final float halfHeight = 0.75f * halfWidth;
        Matrix.setOrtho(GameRenderer.projection, -halfWidth, halfWidth, halfHeight, -halfHeight);
        Matrix.setDefault(GameRenderer.viewMatrix);
        // A renderState of 0 or below means first setup; exactly 0 also builds the menus and
        // sounds.
        if (GameRenderer.renderState <= 0) {
            Billing.initMenus();
            Billing.loadAssets();
        }
        if (GameRenderer.renderState == 0) {
            try {
                Billing.buildMenus();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.initSounds();
        }
        if (GameRenderer.renderState <= 0) {
            Billing.begin();
            GameRenderer.renderState = 1;
        }
        Arena.loadResources();
    }

    /**
     * Creates the SoundPool, then queues the single sounds and group 0. Later calls find soundPool
     * already set and do nothing.
     */
    private void initSounds() {
        if (GameRenderer.soundPool == null) {
            // The pool plays at most 4 streams at once.
            GameRenderer.soundPool = new SoundPool(4, 3, 100);
            GameRenderer.soundIds = new int[54];
            GameRenderer.musicPlayer = null;

            // Sounds "s0.mp3" to "s53.mp3" and group 0 are queued, and loadStep loads one entry
            // per step.
            for (int i = 0; i < 54; ++i) {
                final Placement tex = new Placement();
                tex.name = "s" + i + ".mp3";
                // Single sounds carry bit 0x20000, which is what loadStep tests to store the
                // loaded id in soundIds rather than soundGroupIds.
                tex.maxX = (0x20000 | i);
                queueTexture(tex);
            }

            setFlagState(0, true);
        }
    }
}
