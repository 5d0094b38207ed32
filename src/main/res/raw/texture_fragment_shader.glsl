precision mediump float;

// Render types: 0 RGBA, 1 YUV420P, 2 resource drawable.
uniform int uFragmentRenderType;
// The RGBA or drawable texture, or the Y plane.
uniform sampler2D uTexture;
uniform sampler2D uTextureU;
uniform sampler2D uTextureV;
varying vec2 vTexCoordinate;

// Each chroma texture holds its plane packed at the full frame width: one texture row holds two
// chroma rows side by side. Both halves are averaged, as the frame height isn't known here.
float chroma(sampler2D plane) {
    vec2 left = vec2(vTexCoordinate.x * 0.5, vTexCoordinate.y);
    return 0.5 * (texture2D(plane, left).r + texture2D(plane, left + vec2(0.5, 0.0)).r) - 0.5;
}

void main() {
    if (uFragmentRenderType == 1) {
        float y = texture2D(uTexture, vTexCoordinate).r;
        float u = chroma(uTextureU);
        float v = chroma(uTextureV);
        gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
    } else {
        gl_FragColor = texture2D(uTexture, vTexCoordinate);
    }
}
