package com.cyvevik.app.tomo.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.opengl.Matrix;
import android.os.Environment;

import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.R;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.render.SPBasic;
import com.cyvevik.app.tomo.render.ThemeRenderer;
import com.cyvevik.app.util.BitmapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The rules the picked photos rest on: how they are decoded, cropped and mapped onto a mesh. */
@RunWith(RobolectricTestRunner.class)
public class ThemeRenderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
    }

    /** The host's GL as a shader program sees it: each mesh draw's texture, matrix, alpha and texture area. */
    public static class RecordingProgram extends SPBasic {
        public final List<int[]> textures = new ArrayList<>();
        public final List<float[]> matrices = new ArrayList<>();
        public final List<Float> alphas = new ArrayList<>();
        public final List<float[]> areas = new ArrayList<>();

        public RecordingProgram(Context context) {
            super(context);
        }

        @Override
        public void setUniforms(float[] matrix, int textureId) {
            textures.add(new int[]{textureId});
            matrices.add(matrix.clone());
            super.setUniforms(matrix, textureId);
        }

        @Override
        public void setBlendUniform(float r, float g, float b, float a) {
            alphas.add(a);
        }

        @Override
        public void setTextureCoordUniforms(float leftTopX, float rightBtmX, float leftTopY, float rightBtmY) {
            areas.add(new float[]{leftTopX, rightBtmX, leftTopY, rightBtmY});
        }

        public void clear() {
            textures.clear();
            matrices.clear();
            alphas.clear();
            areas.clear();
        }
    }

    /** A photo in three vertical bands, red, green and blue, saved under the device's storage. */
    public static String photo(String name, int w, int h, int exifOrientation) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(w * i / 3f, 0, w * (i + 1) / 3f, h, paint);
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    /** The texture area (u from, u to, v from, v to) a photo mesh of the given shape draws at pos. */
    private float[] area(float meshAR, String path, boolean crop, float[] textureKeyFrames) {
        Mesh mesh = new Mesh(1.0f, 1.0f / meshAR, 0.0f, 0.0f);
        mesh.setType(Mesh.MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_PATH, path, 1);
        mesh.enableCrop(crop);
        if (textureKeyFrames != null) {
            mesh.setTextureKeyFrames(textureKeyFrames, textureKeyFrames.length / 15);
        }
        mesh.prepareTexture(app);
        RecordingProgram program = new RecordingProgram(app);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        mesh.draw(0, identity, program);
        float[] a = program.areas.get(0);
        // The corners come as x, x, y, y with the v of the image's bottom edge first.
        return new float[]{a[0], a[1], a[3], a[2]};
    }

    @Test
    public void aPhotoShowsItsCentreCutToTheMeshShape() throws Exception {
        String wide = photo("wide.png", 300, 150, 0);
        String tall = photo("tall.png", 100, 200, 0);
        // Stored 200x100, shown turned a quarter: upright it is tall.
        String turned = photo("turned.jpg", 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
        float e = 0.01f;

        // On a square, the longer side is cut evenly on both ends.
        assertArrayEquals(new float[]{0.25f, 0.75f, 0, 1}, area(1, wide, false, null), e);
        assertArrayEquals(new float[]{0, 1, 0.25f, 0.75f}, area(1, tall, false, null), e);
        assertArrayEquals(new float[]{0, 1, 0.25f, 0.75f}, area(1, turned, false, null), e);
        // A mesh of the photo's own shape, or a bitmap already cropped to the mesh, shows it whole.
        assertArrayEquals(new float[]{0, 1, 0, 1}, area(2, wide, false, null), e);
        assertArrayEquals(new float[]{0, 1, 0, 1}, area(1, wide, true, null), e);
        // A wide mesh over a tall photo cuts its height.
        assertArrayEquals(new float[]{0, 1, 0.375f, 0.625f}, area(2, tall, false, null), e);
        // A texture key frame pans by at most the cut margin: fully right shows the right half.
        float[] pan = new KeyFrameBuilder().addEffect(0, 100, MeshEffect.EFFECT_TYPE_TRANSLATE,
                new float[]{1, 0, 0}, new float[]{1, 0, 0}).build();
        assertArrayEquals(new float[]{0.5f, 1, 0, 1}, area(1, wide, false, pan), e);
    }

    @Test
    public void cropSwitchedBackOnCutsEvenABlurredPhotoSquare() throws Exception {
        TomoTheme theme = new TomoTheme(app);
        theme.setContents(new ArrayList<>(Collections.singletonList(
                new DataContent(1, 1, photo("wide.png", 300, 150, 0), 0))), false);
        // Crop off while the blur is picked, then on again: the square scenes show again.
        theme.cropEnable(false);
        theme.selectEffect(TomoTheme.Effect.BF);
        theme.cropEnable(true);
        List<Scene> squares = ReflectionHelpers.getField(theme, "mSquareSceneArr");
        Mesh square = squares.get(0).getMesh(0);
        square.prepareBitmap(app);
        // Its blurred bitmap fills the whole square, so it must be square itself, not squeezed.
        assertEquals(512, square.textureBitmap.getWidth());
        assertEquals(512, square.textureBitmap.getHeight());
    }

    @Test
    public void bitmapUtilDecodesUprightBoundedCroppedAndBlurred() throws Exception {
        String wide = photo("wide.png", 300, 150, 0);
        String turned = photo("turned.jpg", 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
        String missing = new File(Environment.getExternalStorageDirectory(), "gone.jpg").getPath();

        assertEquals(2.0f, BitmapUtil.getBitmapAR(wide, true), 0.001f);
        assertEquals(0.5f, BitmapUtil.getBitmapAR(turned, true), 0.001f);
        assertEquals(2.0f, BitmapUtil.getBitmapAR(turned, false), 0.001f);
        assertEquals(1.0f, BitmapUtil.getBitmapAR(missing, true), 0.001f);

        Bitmap bounded = BitmapUtil.decodeImageFile(wide, 100);
        assertEquals(100, bounded.getWidth());
        assertEquals(50, bounded.getHeight());
        Bitmap upright = BitmapUtil.decodeImageFile(turned, 512);
        assertEquals(100, upright.getWidth());
        assertEquals(200, upright.getHeight());
        assertNull(BitmapUtil.decodeImageFile(missing, 512));
        assertNull(BitmapUtil.getCropedBitmap(missing, 64, 64));

        // The centre, cut to the asked shape and size: of the wide photo's 150 middle columns, the
        // first and last 25 are red and blue, the rest green.
        Bitmap square = BitmapUtil.getCropedBitmap(wide, 60, 60);
        assertEquals(60, square.getWidth());
        assertEquals(60, square.getHeight());
        assertEquals(Color.RED, square.getPixel(4, 30));
        assertEquals(Color.GREEN, square.getPixel(14, 30));
        assertEquals(Color.GREEN, square.getPixel(45, 30));
        assertEquals(Color.BLUE, square.getPixel(55, 30));
        // The turned photo's bands run across once upright: its top is red, its middle green.
        Bitmap across = BitmapUtil.getCropedBitmap(turned, 60, 120);
        assertTrue(Color.red(across.getPixel(30, 5)) > 200 && Color.green(across.getPixel(30, 5)) < 60);
        assertTrue(Color.green(across.getPixel(30, 60)) > 200 && Color.red(across.getPixel(30, 60)) < 60);

        // Samples halve while both sides stay at least the asked size.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.outWidth = 4000;
        size.outHeight = 3000;
        assertEquals(4, BitmapUtil.calculateInSampleSize(size, 512, 512));
        assertEquals(1, BitmapUtil.calculateInSampleSize(size, 4000, 3000));

        // The blur spreads a bright dot to its neighbours and leaves the bitmap given as it was.
        Bitmap dot = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        dot.setPixel(10, 10, Color.WHITE);
        Bitmap blurred = BitmapUtil.fastBlur(app, dot, 2);
        assertEquals(Color.WHITE, dot.getPixel(10, 10));
        assertEquals(Color.BLACK, dot.getPixel(11, 10));
        assertTrue(Color.red(blurred.getPixel(10, 10)) < 255);
        assertTrue(Color.red(blurred.getPixel(11, 11)) > 0);
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(255, Color.alpha(blurred.getPixel(10, 10)));
    }

    private static ArrayList<DataContent> picks(String... paths) {
        ArrayList<DataContent> picks = new ArrayList<>();
        for (String path : paths) {
            picks.add(new DataContent(picks.size() + 1, 1, path, 0));
        }
        return picks;
    }

    @Test
    public void picksReplacedOrEmptiedKeepTheScenesDrawing() throws Exception {
        String a = photo("a.png", 60, 60, 0), b = photo("b.png", 60, 60, 0), c = photo("c.png", 60, 60, 0);
        TomoTheme theme = new TomoTheme(app);
        RecordingProgram program = new RecordingProgram(app);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        theme.setContents(picks(a, b, c), false);
        theme.render(9000, identity, program, null, null); // the third photo shows
        // One photo picked instead, shown from its start.
        theme.setContents(picks(a), false);
        program.clear();
        theme.render(100, identity, program, null, null);
        int withScene = program.textures.size();
        // An empty pick keeps that scene, and it goes on drawing.
        theme.setContents(new ArrayList<>(), false);
        program.clear();
        theme.render(100, identity, program, null, null);
        assertEquals(withScene, program.textures.size());
    }

    @Test
    public void aSequentialSceneDrawsTheMeshesLeftAfterOneIsRemoved() {
        RecordingProgram program = new RecordingProgram(app);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // The scene orders its meshes at random, so it is tried several times.
        for (int trial = 0; trial < 20; trial++) {
            ArrayList<Mesh> meshes = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Mesh mesh = new Mesh(1.0f, 1.0f, 0.0f, 0.0f);
                mesh.setType(Mesh.MeshType.PHOTO, 1, String.valueOf(R.drawable.style_color1), i);
                meshes.add(mesh);
            }
            Scene scene = new Scene(meshes, true, new int[]{0, 0, 0});
            scene.prepareTexture(app);
            scene.removeMesh(1);
            program.clear();
            scene.draw(0, identity, program, null, null);
            assertEquals(2, program.textures.size());
        }
    }

    @Test
    public void aPassRestartedWhilePlayingDrawsFromItsStart() {
        int[] drawn = {-1};
        ThemeRenderer renderer = new ThemeRenderer(app, new ThemeRenderer.SurfaceListener() {
            public void onDrawFrame(GL10 gl, int pos) { drawn[0] = pos; }
            public void onSurfaceChanged(GL10 gl, int width, int height) { }
            public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
        });
        renderer.setTheme(new TomoTheme(app));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 720);
        renderer.start();
        renderer.onDrawFrame(null);
        // Preview restarts a finished pass on the UI thread; the GL thread may draw between reset and start.
        renderer.reset();
        renderer.onDrawFrame(null);
        assertTrue("drawn at " + drawn[0], drawn[0] >= 0 && drawn[0] < 1000);
    }
}
