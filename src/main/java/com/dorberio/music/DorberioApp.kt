/*
 * Declares the application class, adding nothing to the base Application.
 */
package com.dorberio.music

import android.app.Application

class DorberioApp : Application()
