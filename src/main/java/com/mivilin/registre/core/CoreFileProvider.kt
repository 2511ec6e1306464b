/*
 * Empty FileProvider subclass, so the app declares its own provider class.
 */
package com.mivilin.registre.core

import androidx.core.content.FileProvider

class CoreFileProvider : FileProvider()
