/*
 * Stand-in for libgl2jni, the app's native text renderer behind com.cyvevik.app.util.GL2JNILib.
 * It draws nothing: it keeps what it is given (the shader program, the surface size, each line's
 * layout, the glyph bitmaps and the theme) and answers what its callers rely on. The host reads
 * that state back through com.cyvevik.app.host.GL2JNIProbe.
 */
#include <jni.h>
#include <stdlib.h>

#define MAX_GLYPHS 1024
#define MAX_LINES 64

static int g_program;
static int g_width, g_height;
static int g_gl_ready;
static int g_line_glyphs[MAX_LINES];
static int g_line_count;
static jobject g_glyphs[MAX_GLYPHS];
static int g_glyph_count;
static int g_complete;
static int g_theme_id;
static float g_theme_params[5];
static int g_draw_count;
static float g_last_draw_ratio;

static void release_glyphs(JNIEnv *env)
{
    for (int i = 0; i < MAX_GLYPHS; i++) {
        if (g_glyphs[i] != NULL) {
            (*env)->DeleteGlobalRef(env, g_glyphs[i]);
            g_glyphs[i] = NULL;
        }
    }
    g_glyph_count = 0;
}

JNIEXPORT void JNICALL Java_com_cyvevik_app_util_GL2JNILib_initGL(JNIEnv *env, jclass cls)
{
    g_gl_ready = 1;
}

JNIEXPORT void JNICALL Java_com_cyvevik_app_util_GL2JNILib_init(JNIEnv *env, jclass cls, jint width, jint height)
{
    g_width = width;
    g_height = height;
}

JNIEXPORT void JNICALL Java_com_cyvevik_app_util_GL2JNILib_SetShaderProgram(JNIEnv *env, jclass cls, jint program)
{
    g_program = program;
}

/* Keeps the glyph bitmap for index iChar; returns the number of glyphs held, or -1 when out of range. */
JNIEXPORT jint JNICALL Java_com_cyvevik_app_util_GL2JNILib_AddCharBitmap(JNIEnv *env, jclass cls, jint iChar, jobject bmp)
{
    if (iChar < 0 || iChar >= MAX_GLYPHS) {
        return -1;
    }
    if (g_glyphs[iChar] == NULL) {
        g_glyph_count++;
    } else {
        (*env)->DeleteGlobalRef(env, g_glyphs[iChar]);
    }
    g_glyphs[iChar] = bmp != NULL ? (*env)->NewGlobalRef(env, bmp) : NULL;
    if (bmp == NULL) {
        g_glyph_count--;
    }
    return g_glyph_count;
}

JNIEXPORT jint JNICALL Java_com_cyvevik_app_util_GL2JNILib_AddCharBitmapArray(JNIEnv *env, jclass cls, jint len, jint start, jobjectArray bmps)
{
    int result = g_glyph_count;
    for (int i = 0; i < len; i++) {
        jobject bmp = (*env)->GetObjectArrayElement(env, bmps, i);
        result = Java_com_cyvevik_app_util_GL2JNILib_AddCharBitmap(env, cls, start + i, bmp);
        (*env)->DeleteLocalRef(env, bmp);
    }
    return result;
}

/* Marks the glyph set complete; returns the number of glyphs held. */
JNIEXPORT jint JNICALL Java_com_cyvevik_app_util_GL2JNILib_CharBitmapComplete(JNIEnv *env, jclass cls)
{
    g_complete = 1;
    return g_glyph_count;
}

/*
 * Lays out line `line`, whose layout string has a character per glyph ('1' a letter, '3' a space);
 * returns the number of glyphs in it, the bitmaps the caller then adds for this line.
 */
JNIEXPORT jint JNICALL Java_com_cyvevik_app_util_GL2JNILib_SetString(JNIEnv *env, jclass cls, jint line, jstring text)
{
    if (text == NULL) {
        return 0;
    }
    jsize glyphs = (*env)->GetStringLength(env, text);
    if (line >= 0 && line < MAX_LINES) {
        g_line_glyphs[line] = glyphs;
        if (line >= g_line_count) {
            g_line_count = line + 1;
        }
    }
    return glyphs;
}

JNIEXPORT void JNICALL Java_com_cyvevik_app_util_GL2JNILib_SetTheme(JNIEnv *env, jclass cls, jint themeId, jfloat stretch,
        jfloat horizontalFlip, jfloat verticalFlip, jfloat rotateAngle, jfloat scale)
{
    g_theme_id = themeId;
    g_theme_params[0] = stretch;
    g_theme_params[1] = horizontalFlip;
    g_theme_params[2] = verticalFlip;
    g_theme_params[3] = rotateAngle;
    g_theme_params[4] = scale;
}

JNIEXPORT void JNICALL Java_com_cyvevik_app_util_GL2JNILib_ClearTheme(JNIEnv *env, jclass cls)
{
    release_glyphs(env);
    g_line_count = 0;
    g_complete = 0;
}

JNIEXPORT void JNICALL Java_com_cyvevik_app_util_GL2JNILib_DrawTheme(JNIEnv *env, jclass cls, jfloat ratio)
{
    g_draw_count++;
    g_last_draw_ratio = ratio;
}

/* The host's window on the state above. */
JNIEXPORT jint JNICALL Java_com_cyvevik_app_host_GL2JNIProbe_glyphCount(JNIEnv *env, jclass cls)
{
    return g_complete ? g_glyph_count : 0;
}

JNIEXPORT jobject JNICALL Java_com_cyvevik_app_host_GL2JNIProbe_glyph(JNIEnv *env, jclass cls, jint index)
{
    if (index < 0 || index >= MAX_GLYPHS) {
        return NULL;
    }
    return g_glyphs[index];
}

JNIEXPORT jint JNICALL Java_com_cyvevik_app_host_GL2JNIProbe_themeId(JNIEnv *env, jclass cls)
{
    return g_theme_id;
}

JNIEXPORT jint JNICALL Java_com_cyvevik_app_host_GL2JNIProbe_drawCount(JNIEnv *env, jclass cls)
{
    return g_draw_count;
}
