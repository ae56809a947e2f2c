package app.m24.connect
