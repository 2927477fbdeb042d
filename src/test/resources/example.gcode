; Sample for gcode.ParserCheck and gcode.Test (run from the project root)
G21 (millimetres)
G90
G92 X0 Y0 Z0 B0
T1
M3 S10000
G0 Z5
G0 X10 Y0
G1 Z-1 F300 ; plunge
G1 X20 Y5 F600
G2 X25 Y10 I0 J5
G3 X20 Y15 I-5 J0
G91
G1 X-5 B90
G90
G64 P0.05 ; path blending: not known to the parser
G0 Z5
M5
M30
