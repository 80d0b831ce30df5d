package me.zendevex.mobile
