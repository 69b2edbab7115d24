#version 100
// The engine's vertex shader. Positions are multiplied by modelviewprojectionmatrix; normals are
// turned into the world by modelmatrix and lit by a fixed light from above. Draws without normals
// (menus, text, icons, the shadow rectangle) have the normal attribute disabled, so it reads
// (0,0,0) and they stay unlit. fogset holds the fog's start and end distance from the eye.
attribute vec4 position;
attribute vec3 normal;
attribute vec2 texcoord;

uniform mat4 modelviewprojectionmatrix;
uniform mat4 modelmatrix;
uniform vec4 fogset;

varying vec2 v_texcoord;
varying float v_light;
varying float v_fog;

const vec3 lightdirection = vec3(0.32, -0.32, 0.89);

void main()
{
	gl_Position = modelviewprojectionmatrix * position;
	v_texcoord = texcoord;

	vec3 worldnormal = mat3(modelmatrix) * normal;
	if (dot(worldnormal, worldnormal) > 0.0)
		v_light = 0.55 + 0.45 * max(dot(normalize(worldnormal), lightdirection), 0.0);
	else
		v_light = 1.0;

	// w is the eye distance along the view axis under the perspective projection and 1 under the
	// screen projection, which lies nearer than any fog start: 1 means no fog, 0 full fog.
	float depth = gl_Position.w;
	if (depth <= fogset.x)
		v_fog = 1.0;
	else
		v_fog = clamp((fogset.y - depth) / (fogset.y - fogset.x), 0.0, 1.0);
}
