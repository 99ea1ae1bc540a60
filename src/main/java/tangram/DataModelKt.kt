package tangram
