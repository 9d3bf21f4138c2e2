package com.example.standin.discord; class Placeholder {}
