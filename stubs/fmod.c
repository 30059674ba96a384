/* Stand-in for FMOD's native library: the build makes libfmod.so of it, so that
   System.loadLibrary("fmod") finds a library. */
int fmod_stand_in(void)
{
    return 0;
}
