package com.torrotix; class Placeholder {}
