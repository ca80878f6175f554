package com.alrinex.fileexplorer.filereaders.video;

/**
 * Load stage of the player, starting from Unknown.
 */
enum PlayerState {
    Unknown,
    Loading,
    Loaded
}
