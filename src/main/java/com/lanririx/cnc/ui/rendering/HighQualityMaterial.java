/*
 * Lists the selectable surface materials and supplies the GLSL fragment code that shades them.
 * Each constant's shaderId is the kind value that materialColor branches on. Kind 1 gets wood
 * grain and kind 2 gets stone veining. Any other value, including METAL's 3, takes the
 * brushed-metal branch.
 */
package com.lanririx.cnc.ui.rendering;

public enum HighQualityMaterial {
    WOOD("Wood", 1),
    STONE("Stone", 2),
    METAL("Metal", 3);

    private final String label;
    private final int shaderId;

    HighQualityMaterial(String label, int shaderId) {
        this.label = label;
        this.shaderId = shaderId;
    }

    public int shaderId() {
        return shaderId;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns GLSL source holding only helper functions, with no entry point. hqNoise is smooth
     * value noise: it mixes hash3 at a cell's eight corners trilinearly, using the fade
     * f*f*(3-2f). materialColor picks a base color, specular weight and gloss exponent per kind.
     * It then lights that color with a key and a fill direction. Highlights come from each light's
     * half-vector with +z. The result is clamped to 0..1.
     */
    static String fragmentFunctions() {
        return """
            float hash3(vec3 p) { return fract(sin(dot(p,vec3(127.1,311.7,74.7)))*43758.5453); }
            float hqNoise(vec3 p) {
                vec3 i=floor(p), f=fract(p); f=f*f*(3.0-2.0*f);
                return mix(mix(mix(hash3(i),hash3(i+vec3(1,0,0)),f.x),
                               mix(hash3(i+vec3(0,1,0)),hash3(i+vec3(1,1,0)),f.x),f.y),
                           mix(mix(hash3(i+vec3(0,0,1)),hash3(i+vec3(1,0,1)),f.x),
                               mix(hash3(i+vec3(0,1,1)),hash3(i+vec3(1,1,1)),f.x),f.y),f.z);
            }
            vec3 materialColor(int kind, vec3 p, vec3 n) {
                vec3 base; float specular, gloss;
                if (kind==1) {
                    float grain=sin(length(p.xz*0.6+vec2(2.1,3.7))*5.0
                        +hqNoise(vec3(p.x*.5,p.y*.035,p.z*.5))*3.0);
                    float pores=hqNoise(vec3(p.x*5.0,p.y*.15,p.z*5.0));
                    base=mix(vec3(.22,.085,.028),vec3(.72,.43,.18),.48+.24*grain+.16*pores);
                    specular=.15; gloss=24.0;
                } else if (kind==2) {
                    float veins=hqNoise(p*.35)+.3*hqNoise(p*1.4)+.12*hqNoise(p*5.0);
                    base=mix(vec3(.18,.21,.23),vec3(.65,.67,.64),clamp(veins,0.0,1.0));
                    specular=.10; gloss=18.0;
                } else {
                    float brush=.97+.03*sin(p.y*65.0+hqNoise(p*.3)*2.0);
                    base=vec3(.58,.63,.69)*brush;
                    specular=.8; gloss=85.0;
                }
                vec3 key=normalize(vec3(-.45,.6,.8)), fill=normalize(vec3(.6,-.3,.65));
                float diffuse=.24+.58*max(0.0,dot(n,key))+.18*max(0.0,dot(n,fill));
                float shine=pow(max(0.0,dot(n,normalize(key+vec3(0,0,1)))),gloss);
                float broad=pow(max(0.0,dot(n,normalize(fill+vec3(0,0,1)))),12.0);
                return clamp(base*diffuse+specular*(shine+.22*broad),0.0,1.0);
            }
            """;
    }
}
