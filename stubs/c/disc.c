/*
 * Stand-in for libmain_pal.so and libmain_ensv.so, the game libraries of the
 * two PAL discs: the same stand-in as libmain.so (stubs/c/game.c), which each
 * of them links, so that every native is defined in one library only.
 */
