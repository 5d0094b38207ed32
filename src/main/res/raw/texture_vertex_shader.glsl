// Places the unit quad (-0.5..0.5) at vCentre with size vSize, both in the pixels of uMVPMatrix.
uniform mat4 uMVPMatrix;
uniform vec2 vCentre;
uniform vec2 vSize;
// Render type as GLCanvasRenderer's FrameBufferRenderType codes; every type is placed alike.
uniform int uVertexRenderType;
attribute vec4 vPosition;
attribute vec2 aTexCoordinate;
varying vec2 vTexCoordinate;

void main() {
    vec2 pixel = vCentre + vPosition.xy * vSize;
    gl_Position = uMVPMatrix * vec4(pixel, vPosition.z, 1.0);
    vTexCoordinate = aTexCoordinate;
}
