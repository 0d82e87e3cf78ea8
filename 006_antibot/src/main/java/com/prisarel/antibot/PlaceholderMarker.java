package com.prisarel.antibot;

class PlaceholderMarker {
    PlaceholderMarker() {
    }
}
