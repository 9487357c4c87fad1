precision highp float;

// The decoded NV21 frame (a Y plane, then interleaved V/U rows at half resolution) arrives as
// RGBA4444 texels: each texel packs two bytes, so a row of u_VideoWidth bytes is u_VideoWidth / 2
// texels, and the texture is 3/2 of the picture's height.
uniform sampler2D u_TextureUnit;
uniform float u_VideoWidth;
uniform vec4 u_BlendColor;
uniform int u_FilterType;
uniform int u_UseVignette;
uniform vec2 u_LeftTopCoord;
uniform vec2 u_RightBtmCoord;

varying vec2 v_TextureCoord;

// The byte at index i (0 or 1) of the texel at tc: its high nibbles r,g hold byte 1, b,a byte 0.
float byteAt(vec2 tc, float i)
{
    vec4 t = floor(texture2D(u_TextureUnit, tc) * 15.0 + 0.5);
    float lo = t.b * 16.0 + t.a;
    float hi = t.r * 16.0 + t.g;
    return mix(lo, hi, i) / 255.0;
}

vec4 applyFilter(vec4 color)
{
    if (u_FilterType == 11) {
        float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));
        color.rgb = vec3(gray);
    }
    if (u_UseVignette == 1) {
        vec2 center = (u_LeftTopCoord + u_RightBtmCoord) * 0.5;
        vec2 halfSize = abs(u_RightBtmCoord - u_LeftTopCoord) * 0.5;
        float dist = length((v_TextureCoord - center) / max(halfSize, vec2(0.0001)));
        color.rgb *= smoothstep(1.4, 0.6, dist);
    }
    return color;
}

void main()
{
    float texels = u_VideoWidth / 2.0;
    // Texture coordinates cover the picture: the Y plane is the upper 2/3 of the texture.
    float x = floor(v_TextureCoord.x * u_VideoWidth);
    float yRow = v_TextureCoord.y * (2.0 / 3.0);
    float y = byteAt(vec2((floor(x / 2.0) + 0.5) / texels, yRow), mod(x, 2.0));

    // The chroma rows follow: one V/U pair per two pixels, a row for every two picture rows.
    float cx = floor(x / 2.0) * 2.0;
    float cRow = 2.0 / 3.0 + v_TextureCoord.y * (1.0 / 3.0);
    vec2 ctc = vec2((floor(cx / 2.0) + 0.5) / texels, cRow);
    float v = byteAt(ctc, 0.0) - 0.5;
    float u = byteAt(ctc, 1.0) - 0.5;

    vec4 color = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
    color.rgb = clamp(color.rgb + u_BlendColor.rgb, 0.0, 1.0);
    // The blend alpha scales the alpha alone: the scenes are blended by their source alpha, so a
    // fading scene must not be darkened as well.
    color = applyFilter(color);
    gl_FragColor = vec4(color.rgb, color.a * u_BlendColor.a);
}
