/*
 * Stand-in for libstlport_shared.so, the C++ runtime the streaming engine is linked against.
 * The engine stand-in is plain C, so this library only has to be there to be loaded.
 */
int stlport_shared_present = 1;
