// Test-only stand-in for the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names;
// without it WallpaperManager cannot load on SDK 35 (NoClassDefFoundError). Nothing uses it.
package android.app.wallpaper

class WallpaperDescription
