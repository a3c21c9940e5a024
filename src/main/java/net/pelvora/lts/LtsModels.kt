package net.pelvora.lts
