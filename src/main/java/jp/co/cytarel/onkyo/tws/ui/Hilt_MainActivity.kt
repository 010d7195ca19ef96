package jp.co.cytarel.onkyo.tws.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * The base class Hilt generates for an @AndroidEntryPoint activity. MainActivity has no injected
 * fields, so nothing is injected here.
 */
abstract class Hilt_MainActivity : AppCompatActivity()
