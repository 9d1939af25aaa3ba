/*
 * Defines two recording choices: video, or audio only.
 */
package dev.timefield.app.ui

enum class RecordMode { VIDEO, AUDIO_ONLY }
