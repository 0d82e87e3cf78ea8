package com.prisarel.antibot;

public class DefaultHandler implements Marker9 {
}
