precision mediump float;

uniform sampler2D u_TextureUnit;
uniform vec4 u_BlendColor;          // rgb added to the texel, a scales its alpha
uniform int u_FilterType;           // Mesh.FilterType ordinal: 0 none, 11 black and white
uniform int u_UseVignette;
uniform vec2 u_LeftTopCoord;        // the visible texture area
uniform vec2 u_RightBtmCoord;

varying vec2 v_TextureCoord;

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
    vec4 color = texture2D(u_TextureUnit, v_TextureCoord);
    color.rgb = clamp(color.rgb + u_BlendColor.rgb, 0.0, 1.0);
    // The blend alpha scales the alpha alone: the scenes are blended by their source alpha, so a
    // fading scene must not be darkened as well.
    color = applyFilter(color);
    gl_FragColor = vec4(color.rgb, color.a * u_BlendColor.a);
}
