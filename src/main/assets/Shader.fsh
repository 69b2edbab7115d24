#version 100
// The engine's fragment shader: the texel of texture unit 0 times diffusecolor, which SetColor has
// already premultiplied by its alpha, lit by the vertex light and faded into the fog colour.
precision mediump float;

uniform sampler2D texture;
uniform vec4 diffusecolor;

varying vec2 v_texcoord;
varying float v_light;
varying float v_fog;

const vec3 fogcolor = vec3(0.12, 0.1, 0.08);

void main()
{
	vec4 color = texture2D(texture, v_texcoord) * diffusecolor;
	vec3 lit = color.rgb * v_light;
	// Premultiplied: the fog colour is scaled by the fragment's alpha.
	gl_FragColor = vec4(mix(fogcolor * color.a, lit, v_fog), color.a);
}
