package com.prisarel.antibot;

class Placeholder9 {
}
